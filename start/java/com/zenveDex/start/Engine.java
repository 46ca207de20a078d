package com.zenveDex.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import com.zenveDex.stubs.DiaperSensor;

import java.lang.reflect.InvocationTargetException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.zywx.wbpalmstar.engine.EBrowserActivity;
import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

/**
 * The engine's part, done under Robolectric: the page Activity and its view, each plug-in created
 * once by its JavaScript name, its methods called with string arguments, and between calls
 * Android's part (main looper, started services, due alarms) and the diaper sensor's adverts.
 * Every "javascript:" text the plug-ins hand the page lands in callbacks, in order.
 */
public class Engine {
	static final Map<String, String> PLUGINS = new HashMap<String, String>();
	static {
		PLUGINS.put("uexDiaper", "com.pelletia.ddbtsdk.EUExTestObject");
		PLUGINS.put("uexSkyFileMgr", "com.pelletia.EUExFileMgr");
		PLUGINS.put("uexSkyImageBrowser", "com.pelletia.imagebrowser.EUExTestObject");
		PLUGINS.put("uexSkyRingtone", "com.pelletia.ring.EUExSkyRingtone");
		PLUGINS.put("uexLocaleLanguage", "com.zenveDex.EUExLocaleLanguage");
	}
	private static final long STEP_MS = 20;

	public final Application app = RuntimeEnvironment.getApplication();
	public final EBrowserView view = new EBrowserView();
	public final EBrowserActivity activity;
	public final DiaperSensor sensor;
	public final List<String> callbacks = new ArrayList<String>();
	private final Map<String, Object> plugins = new HashMap<String, Object>();
	private final Map<String, ServiceController<? extends Service>> services =
			new HashMap<String, ServiceController<? extends Service>>();
	private int startId = 0;
	private boolean print = false;

	public Engine() {
		EUExUtil.init(app);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A device gives an app that targets SDK 22 the legacy external storage.
		ShadowEnvironment.setIsExternalStorageLegacy(true);
		sensor = new DiaperSensor(app, System.getProperty("diaper.mac", "C8:FD:19:00:00:01"),
				System.getProperty("diaper.name", "DiaperDetector"));
		activity = Robolectric.buildActivity(EBrowserActivity.class).setup().get();
	}

	/** Prints each callback text as it arrives. */
	public Engine printing() {
		print = true;
		return this;
	}

	public Object plugin(String name) throws ReflectiveOperationException {
		Object plugin = plugins.get(name);
		if (plugin == null) {
			plugin = Class.forName(PLUGINS.get(name))
					.getConstructor(Context.class, EBrowserView.class)
					.newInstance(activity, view);
			plugins.put(name, plugin);
			runAndroid();
		}
		return plugin;
	}

	/** Calls uexName.method(args) as the page does, then lets Android run. */
	public Object call(String name, String method, String... args) throws Throwable {
		Object plugin = plugin(name);
		try {
			return plugin.getClass().getMethod(method, String[].class).invoke(plugin, (Object) args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		} finally {
			runAndroid();
		}
	}

	/** Lets ms pass on the real clock and on Robolectric's, running Android on the way. */
	public void waitMs(long ms) throws InterruptedException {
		for (long left = ms; left > 0; left -= STEP_MS) {
			long step = Math.min(STEP_MS, left);
			Thread.sleep(step);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			runAndroid();
		}
	}

	/** Android's part: the main looper, services started since, alarms that are due. */
	public void runAndroid() {
		boolean busy = true;
		while (busy) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = startServices() | fireDueAlarms();
			sensor.advertise();
		}
		for (String script : view.takeScripts()) {
			callbacks.add(script);
			if (print) {
				System.out.println("callback: " + script);
			}
		}
	}

	private boolean startServices() {
		boolean started = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String cls = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = services.get(cls);
			if (controller == null) {
				controller = Robolectric.buildService(serviceClass(cls), intent).create();
				services.put(cls, controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
			started = true;
		}
		for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
			if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
				e.getValue().destroy();
				services.remove(e.getKey());
			}
		}
		return started;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(String name) {
		try {
			return (Class<? extends Service>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private boolean fireDueAlarms() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		boolean fired = false;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			boolean wallClock = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
			long now = wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
			if (alarm.getTriggerAtMs() <= now) {
				alarms.fireAlarm(alarm);
				fired = true;
			}
		}
		return fired;
	}
}
