package com.pelletia.ddbtsdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Counts a timeout down in one-minute ticks, then one shorter tick for the leftover below a
 * minute, then calls timeoutCallback once and stops.
 */
public class TimerService extends Service {
	private Timer mTimer = null;
	private TimerTask mTask = null;
	private int minTimeout = 60 * 60 * 1000;// 单位:ms
	/**
	 * One hour divides evenly by a minute, so this starts at 0; getTimerConfig sets the real value
	 * before any timer runs.
	 */
	private int secTimeout = (60 * 60 * 1000) % (60 * 1000);
	private final int ONE_MIN = 60 * 1000;
	private int timerPeriod = ONE_MIN;
	private int recordPeriod = timerPeriod;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int result = 0;
		if (intent != null) {
			String service = intent.getStringExtra(GattAttributes.manualStartService);
			if (service != null && service.equals(GattAttributes.manualStartService)) {
				stopTimer();
				int timeOut = intent.getIntExtra("time_out", 60 * 60 * 1000);
				Log.i("qjp", ">>>onStartCommand" + " timeOut:" + timeOut);
				// A negative timeout yields false, so no timer is started, though the previous one
				// has already been stopped.
				boolean checkConfig = getTimerConfig(timeOut);
				if (checkConfig) {
					mTimer = new Timer();
					mTask = new TimerTask() {
						@Override
						public void run() {
							// Each fixed-rate tick takes one more minute off the budget, or
							// switches to the leftover period when no whole minutes remain.
							changeConfig();
							Log.i("qjp", "run timer....." + "currentTimeMillis:"
									+ System.currentTimeMillis() + " minTimeout:"
									+ minTimeout + " secTimeout:" + secTimeout
									+ " timerPeriod:" +timerPeriod);
							// The period only changes when the remainder below a minute is
							// reached; a fixed-rate timer cannot change its period, so it is
							// replaced by a one-shot timer.
							if(timerPeriod != recordPeriod){
								Log.i("qjp", "run timer....." + "currentTimeMillis timerPeriod:"
										+ timerPeriod + " recordPeriod:" + recordPeriod);
								recordPeriod = timerPeriod;
								
								mTimer.cancel();
								mTimer = null;
								mTimer = new Timer();
								
								mTask.cancel();
								mTask = null;
								mTask = new TimerTask() {
									@Override
									public void run() {
										if (EUExTestObject.getInstance() != null) {
											Log.i("qjp", ">>>>>timeoutCallback1");
											EUExTestObject.getInstance().timeoutCallback();
										}
										stopTimer();
										Log.i("qjp", ">>>>>>>stop timer1"
												+ " currentTimeMillis"
												+ System.currentTimeMillis());
									}
								};
								mTimer.schedule(mTask, timerPeriod);// 启动定时器
								Log.i("qjp", "run timer....." + "timerPeriod:"
										+ timerPeriod);
							}
						}
					};
					// The first minute is taken off here, before scheduling, because the first
					// fixed-rate run only comes after one period. For 150000 ms: minTimeout goes
					// 120000 to 60000, the tick at 1 minute brings it to 0, the tick at 2 minutes
					// switches to a one-shot of 30000, and the callback comes at 2.5 minutes.
					changeConfig();
					recordPeriod = timerPeriod;
					Log.i("qjp", "run timer....." + "period:" + timerPeriod
							+ " currentTimeMillis:"
							+ System.currentTimeMillis());
					// Delay and period are both timerPeriod, so no run happens at time zero. A timeout
					// of 0 has already called back and stopped the timer in changeConfig.
					if (mTimer != null) {
						mTimer.scheduleAtFixedRate(mTask, timerPeriod, timerPeriod);// 启动定时器
					}
				}
				result = super.onStartCommand(intent, flags, startId);
			}
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("qjp", ">>>onCreate");

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopTimer();
		Log.i("qjp", ">>>onDestroy");
	}

	/**
	 * minTimeout -1 means no whole minute, so the first call goes straight to the leftover.
	 */
	private void changeConfig() {
		if (minTimeout > 0) {// 还有整分钟
			minTimeout -= ONE_MIN;
			timerPeriod = ONE_MIN;
		} else {// 最小分钟数为0
			if (secTimeout > 0) {// 还有剩余秒
				timerPeriod = secTimeout;// 周期就是剩余秒数
				secTimeout = 0;// 剩余秒数设为0
			} else {// 剩余秒数也为0(一次定时周期结束)，停止timer
				if (EUExTestObject.getInstance() != null) {
					EUExTestObject.getInstance().timeoutCallback();
				}
				stopTimer();
				Log.i("qjp", ">>>>>>>stop timer0");
			}
		}
	}

	private void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
			Log.i("qjp", ">>>stop timer");
		}
		if (mTask != null) {
			mTask.cancel();
			mTask = null;
			Log.i("qjp", ">>>stop task");
		}
	}

	/*
	 * 获取定时时间 （秒数没有达到60的整数倍，则执行完整数定时周期定时任务，再处理秒数部分 ）
	 */
	private boolean getTimerConfig(int timeOut) {
		boolean result = false;
		Log.i("qjp", ">>>>>>>>>>>timeOut:" + timeOut);
		if (timeOut >= 0) {
			secTimeout = timeOut % ONE_MIN;// 秒数
			// For 150000: secTimeout 30000, minTimeout 120000. An exact multiple such as 120000
			// gives secTimeout 0, and the last tick fires the callback from the else branch.
			minTimeout = timeOut - secTimeout;// 整分钟数，若为0则改为-1
			// With 0 here the whole-minute branch would be skipped and the first tick would run
			// the leftover at once; -1 keeps it out of that branch. A timeout of 0 leads straight
			// to the callback in the first changeConfig call.
			if (minTimeout == 0) {
				minTimeout = -1;
			}
			result = true;
			Log.i("qjp", ">>>>>>>>>>>secTimeout:" + secTimeout + " minTimeout:"
					+ minTimeout);
		} else {
			result = false;
		}
		return result;
	}

	public static void main(String[] args) {

	}
}
