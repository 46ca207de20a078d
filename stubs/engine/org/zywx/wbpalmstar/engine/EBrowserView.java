/*
 * Stand-in for the hybrid app engine's page view (a host program that no registry serves). In the
 * engine this is the WebView that runs the page; here it only keeps, in order, every
 * "javascript:" text that a plug-in hands it, for the host to run or print.
 */
package org.zywx.wbpalmstar.engine;

import java.util.ArrayList;
import java.util.List;

public class EBrowserView {
	private final List<String> scripts = new ArrayList<String>();

	/** Plug-ins call back from any thread, so the scripts are kept under the view's lock. */
	public synchronized void loadUrl(String url) {
		scripts.add(url);
	}

	/** Hands the host the scripts received since its last call. */
	public synchronized List<String> takeScripts() {
		List<String> taken = new ArrayList<String>(scripts);
		scripts.clear();
		return taken;
	}
}
