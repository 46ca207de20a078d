/*
 * Runs checkUpdate against a local HttpServer that serves whatever JSON the test has put in list,
 * then inspects the checkUpdateCb script and the update dialog. A newer entry for the app's
 * package opens the have-update view. Its sure button queues a DownloadManager request whose id is
 * kept in shared preferences, and the download-complete broadcast for that id sends out an install
 * intent. Other tests cover version comparison part by part, the log language chosen by the
 * default locale, and the dialog shown when the server is down.
 */
package com.pelletia.ddbtsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zenveDex.R;
import com.zenveDex.start.Engine;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

/** Job 9: checkUpdate against an update server on this machine, and startDownload. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	/**
	 * The log is a JSON object escaped as a string inside each entry, holding an English and a
	 * Simplified Chinese text.
	 */
	private static final String LOG = "{\\\"lan_en\\\":\\\"Faster sync\\\",\\\"lan_zh_cn\\\":\\\"更快同步\\\"}";
	private HttpServer server;
	/**
	 * volatile because the server's handler thread reads the list that the test thread sets before
	 * each check.
	 */
	private volatile String list;
	private String url;
	private Engine engine;

	@Before
	public void serve() throws Throwable {
		// Port 0 lets the system pick a free port; the port actually bound is read back to build
		// the url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/list.json", exchange -> {
			byte[] body = list.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.json";
		engine = Page.started();
	}

	@After
	public void stop() {
		server.stop(0);
		// Restores the default locale that the locale test changes, so later tests see US again.
		Locale.setDefault(Locale.US);
	}

	private static String entry(String packageName, String version) {
		return "{\"packageName\":\"" + packageName + "\",\"version\":\"" + version + "\",\"log\":\"" + LOG
				+ "\",\"date\":\"2026-12-01\",\"appUrl\":\"http://127.0.0.1:1/diaper.apk\"}";
	}

	/** checkUpdate 1|1|url, then the dialog once its state is settled. */
	private Dialog check(String version) throws Throwable {
		// A foreign package at 9.0 comes first, so only the entry whose package matches the app
		// can decide the result.
		list = "[" + entry("other.app", "9.0") + "," + entry("com.zenveDex", version) + "]";
		engine.callbacks.clear();
		engine.call("uexDiaper", "checkUpdate", "1", "1", url);
		Page.await(engine, "javascript:uexDiaper.checkUpdateCb(");
		// The extra 50 ms lets the dialog settle after the callback before the latest dialog is
		// taken.
		engine.waitMs(50);
		return ShadowDialog.getLatestDialog();
	}

	private static String title(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.uexskyupdate_id_title)).getText().toString();
	}

	@Test
	public void aNewerVersionOffersTheDownloadAndItsCompletionInstalls() throws Throwable {
		// An instance made before any context registers nothing until the plug-in hands it one.
		DownloadMgr.getInstance().release();
		ReflectionHelpers.setStaticField(DownloadMgr.class, "downloadMgr", null);
		DownloadMgr.getInstance();
		Dialog dialog = check("1.2.0");
		// The callback carries the release fields, the local version 1.0.0 and the English text
		// picked out of LOG.
		assertEquals("javascript:uexDiaper.checkUpdateCb('{\"releaseVersion\":\"1.2.0\",\"releaseDate\":\"2026-12-01\","
				+ "\"localVersion\":\"1.0.0\",\"releaseUrl\":\"http://127.0.0.1:1/diaper.apk\",\"log\":\"Faster sync\"}');",
				Page.decoded(engine.callbacks.get(0)));
		assertTrue(dialog.isShowing());
		assertEquals("A new version is available", title(dialog));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.uexskyupdate_id_rel_have_update).getVisibility());

		dialog.findViewById(R.id.uexskyupdate_id_sure).performClick();
		ShadowDownloadManager downloads = shadowOf((DownloadManager) engine.app.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(1, downloads.getRequestCount());
		// The download id is read under the key plato from the downloadplato preferences, where
		// the sure button stored it.
		long id = engine.app.getSharedPreferences("downloadplato", 0).getLong("plato", -1);
		assertEquals("http://127.0.0.1:1/diaper.apk", shadowOf(downloads.getRequest(id)).getUri().toString());

		engine.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		engine.runAndroid();
		// The install intent is the first intent sent to another app.
		Intent install = engine.otherApps.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());

		// Released from another context and taken up again, it still hears the completion.
		EUExTestObject plugin = (EUExTestObject) engine.plugin("uexDiaper");
		DownloadMgr.getInstance(engine.app, plugin).release();
		DownloadMgr.getInstance(engine.activity, plugin);
		engine.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		engine.runAndroid();
		// A second install intent after the same broadcast shows that the receiver was registered
		// again.
		assertEquals(2, engine.otherApps.size());
	}

	@Test
	public void versionsAreComparedPartByPart() throws Throwable {
		assertEquals(View.VISIBLE, check("1.0.0.1").findViewById(R.id.uexskyupdate_id_rel_have_update).getVisibility());
		assertEquals(View.VISIBLE, check("1.0.10").findViewById(R.id.uexskyupdate_id_rel_have_update).getVisibility());
		// Equal, older, shorter, and a version with a suffixed part (1.0.1-beta) all count as not
		// newer.
		for (String notNewer : new String[] {"1.0.0", "0.9.9", "1.0", "1.0.1-beta"}) {
			Dialog dialog = check(notNewer);
			assertEquals("This is the newest version", title(dialog));
			assertEquals(View.VISIBLE, dialog.findViewById(R.id.uexskyupdate_id_rel_have_no_update).getVisibility());
		}
	}

	@Test
	public void theLogFollowsTheLocaleAndFallsBackToEnglish() throws Throwable {
		// Under zh_CN the log is the lan_zh_cn text; the Japanese locale has no entry, so the log
		// falls back to lan_en.
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		check("2.0");
		assertTrue(Page.decoded(engine.callbacks.get(0)).contains("\"log\":\"更快同步\""));
		Locale.setDefault(Locale.JAPAN);
		check("2.0");
		assertTrue(Page.decoded(engine.callbacks.get(0)).contains("\"log\":\"Faster sync\""));
	}

	@Test
	public void withTheServerDownTheDialogSaysSo() throws Throwable {
		server.stop(0);
		engine.call("uexDiaper", "checkUpdate", "1", "1", url);
		String cannot = "Cannot connect to the update server";
		// Polls in 20 ms steps for up to 5000 ms, because the dialog shows the failure only after
		// the connect attempt has failed.
		for (int waited = 0; waited < 5000; waited += 20) {
			engine.waitMs(20);
			if (ShadowDialog.getLatestDialog() != null && title(ShadowDialog.getLatestDialog()).equals(cannot)) {
				break;
			}
		}
		assertEquals(cannot, title(ShadowDialog.getLatestDialog()));
		// No checkUpdateCb is sent when the list cannot be fetched.
		assertTrue(engine.callbacks.isEmpty());
	}
}
