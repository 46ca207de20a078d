/*
 * Stand-in for the hybrid app engine's plug-in base class (a host program that no registry
 * serves). The engine creates each plug-in with the page Activity and its view, calls its public
 * method(String[]) for the page's uexName.method(...) and runs the "javascript:" text that the
 * plug-in passes back here.
 */
package org.zywx.wbpalmstar.engine.universalex;

import android.content.Context;

import org.zywx.wbpalmstar.engine.EBrowserView;

public abstract class EUExBase {
	protected Context mContext;
	protected EBrowserView mBrwView;

	public EUExBase(Context context, EBrowserView view) {
		mContext = context;
		mBrwView = view;
	}

	/** Called by destroy: the plug-in frees what it holds. */
	protected abstract boolean clean();

	public void destroy() {
		clean();
	}

	/** Hands a "javascript:" text to the page. */
	public void onCallback(String js) {
		mBrwView.loadUrl(js);
	}

	/** Calls the page's function name(opCode, dataType, 'data'). */
	public void jsCallback(String name, int opCode, int dataType, String data) {
		onCallback("javascript:" + name + "(" + opCode + "," + dataType + ",'" + data + "');");
	}
}
