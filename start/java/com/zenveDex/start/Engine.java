package com.zenveDex.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.zenveDex.stubs.DiaperSensor;
import com.zenveDex.stubs.MediaStoreProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.zywx.wbpalmstar.engine.EBrowserActivity;
import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

/**
 * The engine's part, done under Robolectric: the page Activity and its view, each plug-in created
 * once by its JavaScript name, its methods called with string arguments, and between calls
 * Android's part (main looper, started services and activities, due alarms) and the diaper
 * sensor's adverts. The picker, camera and crop are other apps: they answer with the result
 * intent they would send, the picker and camera with picture (none: the user cancels). Every
 * "javascript:" text the plug-ins hand the page lands in callbacks, in order.
 */
public class Engine {
	/**
	 * Maps each JavaScript name to its plug-in class, which needs a public (Context, EBrowserView)
	 * constructor. A name missing here gives Class.forName null, and it throws.
	 */
	static final Map<String, String> PLUGINS = new HashMap<String, String>();
	static {
		PLUGINS.put("uexDiaper", "com.pelletia.ddbtsdk.EUExTestObject");
		PLUGINS.put("uexSkyFileMgr", "com.pelletia.EUExFileMgr");
		PLUGINS.put("uexSkyImageBrowser", "com.pelletia.imagebrowser.EUExTestObject");
		PLUGINS.put("uexSkyRingtone", "com.pelletia.ring.EUExSkyRingtone");
		PLUGINS.put("uexLocaleLanguage", "com.zenveDex.EUExLocaleLanguage");
	}
	/**
	 * waitMs moves the clocks in slices of at most this, so looper tasks, alarms and adverts that
	 * fall due in between run close to their time.
	 */
	private static final long STEP_MS = 20;

	public final Application app = RuntimeEnvironment.getApplication();
	public final EBrowserView view = new EBrowserView();
	public final EBrowserActivity activity;
	public final DiaperSensor sensor;
	public final List<String> callbacks = new ArrayList<String>();
	/** Every other app's Activity that the plug-ins started, in order. */
	public final List<Intent> otherApps = new ArrayList<Intent>();
	/** What the picker and the camera answer with; null: the user cancels. */
	public File picture;
	/**
	 * The top is the Activity that receives results; the page Activity is at the bottom.
	 */
	private final Deque<Activity> activities = new ArrayDeque<Activity>();
	private final Map<String, Object> plugins = new HashMap<String, Object>();
	private final Map<String, ServiceController<? extends Service>> services =
			new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * One counter for all services: each start command gets the next id, from 1.
	 */
	private int startId = 0;
	private boolean print = false;

	public Engine() throws IOException {
		EUExUtil.init(app);
		// When the sdcard property is set, that folder becomes external storage, and it is created
		// if missing.
		if (System.getProperty("sdcard") != null) {
			ShadowEnvironment.setExternalStorageDirectory(Files.createDirectories(Paths.get(System.getProperty("sdcard"))));
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A device gives an app that targets SDK 22 the legacy external storage.
		ShadowEnvironment.setIsExternalStorageLegacy(true);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// Android plays any sound it is given, and the ringer is not silent.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// The diaper.mac and diaper.name system properties override the device's address and name.
		sensor = new DiaperSensor(app, System.getProperty("diaper.mac", "C8:FD:19:00:00:01"),
				System.getProperty("diaper.name", "DiaperDetector"));
		// setup() takes the Activity through create, start and resume; every plug-in gets it as
		// its Context.
		activity = Robolectric.buildActivity(EBrowserActivity.class).setup().get();
		activities.push(activity);
	}

	/** Prints each callback text as it arrives. */
	public Engine printing() {
		print = true;
		return this;
	}

	public Object plugin(String name) throws ReflectiveOperationException {
		Object plugin = plugins.get(name);
		// Only on first use: the plug-in is created and Android runs, so what its constructor
		// posted or started is done before the first call.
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
			// The cast passes args as the one String[] parameter instead of spreading it as
			// varargs. Rethrowing the cause gives callers the plug-in's own exception.
			return plugin.getClass().getMethod(method, String[].class).invoke(plugin, (Object) args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		} finally {
			// Runs even when the call throws, so the callbacks that the call queued are still
			// collected.
			runAndroid();
		}
	}

	/** Lets ms pass on the real clock and on Robolectric's, running Android on the way. */
	public void waitMs(long ms) throws InterruptedException {
		// An ms of 0 or less does nothing; 50 ms runs as 20, 20 and 10. The real sleep gives the
		// sensor's radio thread time, since it paces records with Thread.sleep.
		for (long left = ms; left > 0; left -= STEP_MS) {
			long step = Math.min(STEP_MS, left);
			Thread.sleep(step);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			runAndroid();
		}
	}

	/** Android's part: the main looper, services and activities started since, alarms that are due. */
	public void runAndroid() {
		boolean busy = true;
		// Repeats until a pass starts no service or activity and fires no alarm, since each of
		// these may post more work. The | rather than || runs all three on every pass.
		while (busy) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = startServices() | startActivities() | fireDueAlarms();
			sensor.advertise();
		}
		// Takes only the scripts queued by the time Android went idle; later ones wait for the
		// next run.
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
			// One controller per service class: a second start reaches onStartCommand of the
			// running service with no new onCreate.
			if (controller == null) {
				controller = Robolectric.buildService(Engine.<Service>componentClass(cls), intent).create();
				services.put(cls, controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
			started = true;
		}
		// Walks a copy because entries are removed. A service that stopped itself is destroyed and
		// dropped, so its next start creates it anew.
		for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
			if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
				e.getValue().destroy();
				services.remove(e.getKey());
			}
		}
		return started;
	}

	@SuppressWarnings("unchecked")
	private static <T> Class<? extends T> componentClass(String name) {
		try {
			return (Class<? extends T>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts this app's activities; other apps answer a request for a result, or are printed. */
	private boolean startActivities() {
		boolean started = false;
		ShadowActivity.IntentForResult next;
		while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
			// The application's list records the same start; taking it there too keeps both lists
			// in step.
			shadowOf(app).getNextStartedActivity();
			started = true;
			while (activities.peek().isFinishing()) {
				activities.pop();
			}
			ComponentName component = next.intent.getComponent();
			if (component != null && component.getPackageName().equals(app.getPackageName())) {
				activities.push(Robolectric.buildActivity(Engine.<Activity>componentClass(component.getClassName()),
						next.intent).setup().get());
			} else {
				otherApps.add(next.intent);
				// A plain startActivity has request code -1, so it gets no result.
				if (next.requestCode < 0 || !answer(activities.peek(), next.intent)) {
					System.out.println("started activity: " + next.intent);
				}
			}
		}
		return started;
	}

	/**
	 * The picker, camera and crop apps: each answers with the result intent it would send; one that
	 * wrote its output file sends none.
	 */
	@SuppressWarnings("deprecation")
	private boolean answer(Activity requester, Intent request) {
		String action = request.getAction();
		boolean crop = "com.android.camera.action.CROP".equals(action);
		Uri output;
		if (Intent.ACTION_PICK.equals(action)) {
			output = null;
		} else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
			output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		} else if (crop) {
			output = request.getParcelableExtra("output");
		} else {
			return false;
		}
		// Crop reads the request's data file. Pick and capture answer with picture, where null
		// sends RESULT_CANCELED.
		File source = crop ? new File(request.getData().getPath()) : picture;
		if (source == null) {
			shadowOf(requester).receiveResult(request, Activity.RESULT_CANCELED, null);
			return true;
		}
		// With an output uri, the source is copied over it and the result carries no data;
		// otherwise the result's data is the source's file uri.
		if (output != null) {
			try {
				Files.copy(source.toPath(), Paths.get(output.getPath()), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		shadowOf(requester).receiveResult(request, Activity.RESULT_OK,
				output == null ? new Intent().setData(Uri.fromFile(source)) : null);
		return true;
	}

	private boolean fireDueAlarms() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		boolean fired = false;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// RTC alarms fall due by the real clock, the others by Robolectric's SystemClock,
			// which waitMs moves.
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
