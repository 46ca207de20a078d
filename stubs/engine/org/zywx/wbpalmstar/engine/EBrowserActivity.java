/*
 * Stand-in for the hybrid app engine's page Activity (a host program that no registry serves): the
 * Activity that holds the page and that plug-ins receive as their Context. The notification of
 * SkyNotification opens it.
 */
package org.zywx.wbpalmstar.engine;

import android.app.Activity;

public class EBrowserActivity extends Activity {
}
