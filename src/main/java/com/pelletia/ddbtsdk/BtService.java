/*
 * Runs the Android Service that holds the Bluetooth adapter, keeps the CPU awake in the foreground
 * and drives LE scanning for the SDK. onStartCommand sets things up only for intents marked as a
 * manual start: it takes a wake lock, registers receivers, enables Bluetooth if it is off and
 * publishes itself through getInstance. Scanning is static: startScan starts an LE scan on a
 * ScanThread and posts a timeout runnable on mHandler. Results go through LeScanClass to
 * BtDevManager, which also gets the finished state. Static flags such as finishScan, isScanDev and
 * haveOpenBLE are shared by the scan code, the receivers and the callers.
 */
package com.pelletia.ddbtsdk;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

/**
 * @Description:SDK的Service
 */
@SuppressLint("NewApi")
public class BtService extends Service 
{
	private static BluetoothManager bluetoothManager;
	/**
	 * Static, so the scan methods can reach it without an instance; onStartCommand and isOpenBt
	 * assign it and onDestroy nulls it.
	 */
	private static BluetoothAdapter mBluetoothAdapter;//蓝牙适配器
	/**
	 * True while no scan runs; startScan and scanDevice clear it, and the timeout runnable,
	 * stopScan and onDestroy set it again.
	 */
	private static boolean finishScan=true;//指示是否完成扫描设备
	private static boolean supportService=false;//表示是否支持低功耗蓝牙设备
	/**
	 * Set only in onStartCommand after its early returns, so getInstance returns null before that.
	 */
	private static BtService btService=null;//Service服务
	/**
	 * Static, so the adapter-state receiver is registered once across service instances, until
	 * onDestroy clears the flag.
	 */
	private static boolean isRegisterReceiver=false;//指示是否注册了广播注册器
	/**
	 * Becomes true when the adapter was already on at start, or later on the STATE_ON broadcast.
	 */
	private static boolean haveOpenBLE=false;//指示是否已经打开BLE
	private static boolean isScanDev=false;//指示是否正在扫描设备
	/**
	 * Records whether Bluetooth was already on when the service started, before the service
	 * enabled it itself.
	 */
	private static boolean orgBtState=false;//用于指示原始的蓝牙状态
	private BroadcastReceiver btStateReceiver = null;//广播接收者
	private Context appContext;
	/**
	 * Replaced on each manual start and released in onDestroy.
	 */
	private PowerManager.WakeLock wlock;
	//--------------------下线设备检测------------------------------
	private static Timer offLineTimer=null;//下线设备的定时器
	private static OfflineTask offlineTask=null;//下线任务
	//--------------------15秒的定时器------------------------------
	private int javascriptTimer=15000;//15秒的定时器
	private Timer javascriptTimerTask=null;//每javascriptTimer毫秒运行一次MyTask
	private MyBroadcastReceiver receiver=null;//杀死进程和重启蓝牙的广播接受者
	//--------------------超时扫描------------------------
	private static Handler mHandler = new Handler();//超时处理
	private static Runnable runnable = new Runnable() 
	{
		@Override
		public void run() 
		{
			// Below API 23 the scan is stopped here; on 23 and above the LE scan is left running
			// and only the flags are reset.
			if (mBluetoothAdapter!=null&&Build.VERSION.SDK_INT<23) 
			{
				Log.i("qjp", "timeout stopLeScan...");
				mBluetoothAdapter.stopLeScan(LeScanClass.mLeScanCallback);
			}
			else
			{
				Log.i("qjp", "Build.VERSION.SDK_INT >= 23");
			}
			finishScan=true;//完成蓝牙扫描
			//---------------------完成蓝牙扫描先告知前端蓝牙扫描完成----------
			BtDevManager btDevManager=BtDevManager.getInstance();
			// Tells BtDevManager that the scan ended, whether it timed out or Bluetooth was off
			// (see startScan).
			btDevManager.scanDevsResultCallback(BtScanState.FINISH_SCAN_DEV);
			isScanDev=false;
		}
	};
	//------------------------获取Service服务---------------------------
	/*
	 * 获取服务
	 */
	@Override
	public IBinder onBind(Intent arg0) 
	{
		return null;
	}
	public static BtService getInstance()
	{
		return btService;
	}
	//-------------------------扫描回调----------------------------
	static  class LeScanClass
	{
		/**
		 * Stays null until initScanCallback runs in onStartCommand; starting and stopping a scan
		 * must pass this same object for stopLeScan to match.
		 */
		private static BluetoothAdapter.LeScanCallback mLeScanCallback = null;
		public static void initScanCallback()
		{
			// Device scan callback.
			mLeScanCallback =new BluetoothAdapter.LeScanCallback() 
			{         
				@SuppressWarnings("deprecation")
				@Override         
				public void onLeScan(final BluetoothDevice device, final int rssi,final byte[] scanRecord) 
				{             
					// Each result starts the offline timer if it is not already running, so the
					// first result of a scan begins the removal checks.
					startOfflineTimer();//启动下线定时器
					Log.i("qjp","name:"+device.getName()+" mac:"+device.getAddress()+" rssi:"+rssi);
					//--------------判断是否是尿布类设备
					if(isKindOfDiaper(scanRecord))
					{
						BtDevManager btAdapter=BtDevManager.getInstance();
						// Only advertisements that pass isKindOfDiaper reach the device list;
						// others are logged and dropped.
						btAdapter.updateDevList(finishScan?BtScanState.SCANNING_DEV:BtScanState.SCANNING_DEV,device,rssi);//有结果就可以上报了  
					}
				}     
			};
		}
	}
	/**
	 * @Description:停止下线定时器
	 */
	private void stopOfflineTimer()
	{
		//------------------------停止下线定时器--------------------------
		if(offLineTimer!=null){offLineTimer.cancel();offLineTimer=null;}//停止定时器
		// Nulling both lets startOfflineTimer create a fresh pair the next time a result arrives.
		if(offlineTask!=null){offlineTask.cancel();offlineTask=null;}//停止任务
	}
	private  static void startOfflineTimer()
	{
		//------------------------启动下线定时器
		if(offLineTimer==null)
		{
			offLineTimer=new Timer();
			// Created together with the timer, so both are null or both are set; the first run
			// comes after 60 s and then one runs every 60 s.
			offlineTask=new OfflineTask();
			//---------检查尿布下线是否超时-------------------1分钟
			offLineTimer.schedule(offlineTask,60000,60000);
		}	
	}
	//-------------------移除下线设备任务-----------------------------------
	static class OfflineTask extends TimerTask
	{
		@Override
		public void run() 
		{
			BtDevManager devManager=BtDevManager.getInstance();
			// Runs on the timer thread; BtDevManager decides which devices count as offline.
			devManager.removeOfflineDevs();
		}
	}
	//-------------------定时回调任务-----------------------------------
	class MyTask extends TimerTask
	{
		@Override
		public void run() 
		{
			EUExTestObject euex=EUExTestObject.getInstance();
			if(euex!=null)
			{
				// Called on the Timer thread every javascriptTimer milliseconds once a time-tick
				// broadcast has started the timer.
				euex.timeTickCallback();
			}
		}
	}
	//--------------------------------------------------------
	public void stopBtService()
	{
		cancelNotify();
		stopSelf();
		Log.i("qjp","@@@@@@@@stopBtService");
	}
	public Context getAppContext()
	{
		return appContext;
	}
	/**
	 * @Description:用于判断是否打开蓝牙
	 * @return
	 */
	public static boolean isOpenBle()
	{
		return haveOpenBLE;
		
	}
	public static boolean orgBtState()
	{
		return orgBtState;
	}
	public static boolean isScanDev()
	{
		return isScanDev;
	}
	/**
	 * @Description:注册广播接受者
	 */
	 private void registerRev()
	{
		// A null receiver means it is not registered, so repeated manual starts register it only
		// once.
		if (receiver==null)
		{
			final IntentFilter filter = new IntentFilter();
			filter.addAction(GattAttributes.ACTION_DIAPER_TIME_TICK);
			filter.addAction(GattAttributes.ACTION_DIAPER_REBOOT_BLUETOOTH);
			filter.addAction(GattAttributes.ACTION_DIAPER_STOP_SERVICE);
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			receiver = new MyBroadcastReceiver();
			registerReceiver(receiver, filter);
		}
	}
	 /**
	  * @Description:注销广播接受者
	  */
	 private void unRegisterRev()
	{
		if (receiver!=null)
		{
			unregisterReceiver(receiver);
			receiver = null;
		}
	}
	 /**
	  * @Description:广播接受者（主要用户处理杀死应用程序和重启蓝牙）
	  */
	 class MyBroadcastReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(final Context context, final Intent intent) 
		{      
			final	String action = intent.getAction();
			if (action.equals(GattAttributes.ACTION_DIAPER_TIME_TICK))
			{
				// Example: an extra of 5000 runs MyTask first after 5 s and then every 5 s; a
				// missing extra gives 15000.
				javascriptTimer=intent.getIntExtra(GattAttributes.EXTRA_TIME_TICK_PERIOD,15000);
				Log.i("qjp", "==============javascriptTimer:"+javascriptTimer);
				// A new period replaces the running one.
				if(javascriptTimerTask!=null){javascriptTimerTask.cancel();}
				// The old timer is cancelled before the new one is built, so only one tick timer
				// runs; a cancelled Timer cannot be reused.
				javascriptTimerTask=new Timer();
				javascriptTimerTask.schedule(new MyTask(),javascriptTimer,javascriptTimer);
			}
			else if(action.equals(GattAttributes.ACTION_DIAPER_REBOOT_BLUETOOTH))
			{
				if(mBluetoothAdapter!=null&&!mBluetoothAdapter.isEnabled())
				{
					Log.i("qjp", "myservice===========reboot the bluetooth");
					// The adapter is only enabled; one that is already on is left as it is.
					mBluetoothAdapter.enable();
				}
			}
			else if(action.equals(GattAttributes.ACTION_DIAPER_STOP_SERVICE))
			{
				Log.i("qjp","@@@@@@stop self");
						stopSelf();
			}
			//--------------扫描设备时，广播接受者过程
			else if (BluetoothDevice.ACTION_FOUND.equals(action))
			{
			    // 获取发现的蓝牙设备
			    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Classic discovery results are matched by exact device name, while LE results are
				// matched on advertisement bytes.
				if(device!=null&&device.getName()!=null&&device.getName().equals(GattAttributes.DIAPER_TYPE))
			    {
			    	// The RSSI extra is a short; getShort gives 0 when it is missing.
			    	int rssi = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);
			    	Log.i("qjp","@@@@@device:"+device.getName()+" rssi:"+rssi);
					BtDevManager devManager=BtDevManager.getInstance();
					// Reports FINISH_SCAN_DEV when no LE scan is running and SCANNING_DEV during
					// one.
					devManager.updateDevList(finishScan?BtScanState.FINISH_SCAN_DEV:BtScanState.SCANNING_DEV,device,rssi);//有结果就可以上报了
			    }
			}
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
		   	{
				Log.i("qjp","@@@@@ACTION_DISCOVERY_FINISHED");
			}
		}    
	} 
	@Override
	public void onCreate() 
	{
		super.onCreate();	
	}
	/**
	 * @Description:是否支持低功耗服务
	 * @return
	 */
	public boolean isSupportBLE()
	{
		// Also refreshes the static supportService flag that the adapter-state receiver reads.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) 
		{
			supportService= false;
		}
		else
		{
			supportService=true;
		}
		return supportService;
	}
	/*** service销毁的时候调用** */
	@Override
	public void onDestroy() 
	{
		//---------------------释放蓝牙资源---------------------------
		if(mBluetoothAdapter!=null)
		{
			// Uses the same callback object that started the scan, which stopLeScan needs in order
			// to match it.
			mBluetoothAdapter.stopLeScan(LeScanClass.mLeScanCallback);
			mBluetoothAdapter=null;
		}
		stopOfflineTimer();
		if(javascriptTimerTask!=null){javascriptTimerTask.cancel();}
		cancelNotify();
		finishScan=true;//停止扫描设备
		supportService=true;//支持低功耗设备
		//-----------------注销广播接受者----------------------
		if(isRegisterReceiver)
		{
			if(btStateReceiver!=null)
			{
				unregisterReceiver(btStateReceiver);
				btStateReceiver = null;
			}
			isRegisterReceiver=false;
		}
		///-------------------释放WakeLock ----------------------
		if(wlock!=null){wlock.release();}
		//--------------------注销广播接受者------------------------
		unRegisterRev();
		super.onDestroy();;
	}
	/**
	 * @Description:注销
	 */
	private void cancelNotify()
	{
		NotificationManager notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		// Removes the foreground state and its notification along with every notification this app
		// has posted.
		stopForeground(true);
	}
	//-----------------------启动BtService---------------------------
	/* * 开启service，通过此方法判断设备是否启动成功** */  
	@SuppressWarnings({ "deprecation", "deprecation" })
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		//--------------只处理手动启动的服务-----------
		if(intent==null){return 0;}
		// A null intent, or one without this marker extra set to its own value, returns 0 with
		// nothing set up.
		String data=intent.getStringExtra(GattAttributes.manualStartService);
		if(data==null||!data.equals(GattAttributes.manualStartService)){return 0;}
		orgBtState=false;
		finishScan=true;
		//---------------------防止系统休眠-----------------------------------
		PowerManager pManager=(PowerManager)getSystemService(POWER_SERVICE);
		// A later start releases the lock of the one before, so onDestroy has only wlock to release.
		if(wlock!=null&&wlock.isHeld()){wlock.release();}
		// A partial wake lock keeps the CPU running with the screen off while scans and timers do
		// their work.
		wlock=pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
		wlock.acquire();
		//---------------------注册广播接受者--------------------------
		registerRev();
		//------------------------------设置为前台service-------------------	
		int drawableID=EUExUtil.getResDrawableID("plugin_uex_icon");
		// The icon is looked up by name in the plugin resources; startForeground needs a
		// notification, here with id 1.
		Notification notification=new Notification(drawableID, "", System.currentTimeMillis());  
		Log.i("qjp", String.format("notification = %s", notification));
		startForeground(1, notification);	
		
		// Past this point, after the app has exited, the service stays in the foreground holding
		// the wake lock, skips the Bluetooth setup, and getInstance stays null.
		if(EUExTestObject.isExitApp()){return 0;}//程序已经退出
		//-------------------获取ApplicationContext------------------------
		appContext=getApplicationContext();
		btService=this;
		//---------------------初始化蓝牙，未打开时打开蓝牙----------
		try
		{
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) 
			{
				supportService=true;
				//----------------初始化蓝牙控制器-----------------------------
				bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
				mBluetoothAdapter = bluetoothManager.getAdapter();
				if(mBluetoothAdapter!=null)
				{
					BtDevManager devManager=BtDevManager.getInstance();
					devManager.setBtAdapter(mBluetoothAdapter);
					// When the adapter is off, enabling it is only requested; haveOpenBLE becomes
					// true later, when the STATE_ON broadcast arrives.
					if(!mBluetoothAdapter.isEnabled())
					{
						haveOpenBLE=false;
						orgBtState=false;//原始蓝牙状态是未打开状态
						mBluetoothAdapter.enable();
					}
					else
					{
						orgBtState=true;//记录原始蓝牙状态开启状态
						haveOpenBLE=true;
					}
				}
				//------------------初始化回调----------------------------------
				LeScanClass.initScanCallback();
			}
			else
			{
				supportService=false;
			}
		}
		catch(Exception e)
		{
			// A failure during setup is only logged; the receiver registration below still runs.
			Log.i("qjp", "myservice===========BtService=onCreate exception"+":"+e.toString());
		}
		//-----------------注册广播接受者--------------------------------
		if(isRegisterReceiver){return 0;}//已经注册了广播接受者
		// Set before the receiver is built, so later starts return above and do not register a
		// second one.
		isRegisterReceiver=true;
		//--------------------监听蓝牙的状态---------------------------------
		btStateReceiver=new BroadcastReceiver()
		{	
			@Override
			public void onReceive(Context context, Intent it)
			{
				// -1 falls to default when the extra is missing.
				int adapterState = it.getIntExtra(BluetoothAdapter.EXTRA_STATE,-1);
				switch (adapterState) 
				{
					case BluetoothAdapter.STATE_OFF:
						// Devices are disconnected only when Bluetooth had been on; each
						// manualDisconnect goes through the normal disconnect callback.
						if(haveOpenBLE)
						{
							//----------------在系统发现蓝牙关闭的时候，结束所有连接-------
							BtDevManager devManager=BtDevManager.getInstance();
							List<BtDev> devList = devManager.getDevs();
							if(devList!=null&&devList.size()>0)
							{
							    for (int i = 0; i < devList.size(); i++) 
							    {
							    	BtDev tmpDev = devList.get(i);
							        tmpDev.manualDisconnect();//会走断开连接的回调
							    }
							}
						}
						haveOpenBLE=false;
					    EUExTestObject euTest=EUExTestObject.getInstance();
					     //------------如果不支持低功耗，或者没有获取蓝牙的状态------
					     if(BtService.supportService)
					     {
					    	 // The init callback is sent on both OFF and ON with supportService as
					    	 // its value, so the front end hears back after each adapter change.
					    	 euTest.initSDKCallback(true);
					     }
					     else
					     {
					    	 euTest.initSDKCallback(false);//反馈初始化失败
					     }
						break;
					case BluetoothAdapter.STATE_ON:
						// Besides reporting init, STATE_ON calls stopScan, so scan flags left over
						// from before the adapter change are reset.
						haveOpenBLE=true;
						//------------------回调当前初始化数据-----------------
					     EUExTestObject euTestOn=EUExTestObject.getInstance();
					     //------------如果不支持低功耗，或者没有获取蓝牙的状态------
					     if(BtService.supportService)
					     {
					    	 euTestOn.initSDKCallback(true);
					     }
					     else
					     {
					    	 euTestOn.initSDKCallback(false);//反馈初始化失败
					     }
					     //--------------停止扫描设备---------------------
					     BtService.stopScan();
						break;
					default:
						break;
				}
			}
		};
		//--------------注册广播接受者--------------------------------
		super.registerReceiver(btStateReceiver,new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		// The default start mode is returned only after a full first setup; every early exit above
		// returns 0.
		return super.onStartCommand(intent, flags, startId);
	}
	@Deprecated
	public void onStart(Intent intent, int startId) 
	{
		super.onStart(intent, startId);
	}
	//-----------------------------------------------------------
	/**
	 * @Description:判断是否打开蓝牙设备
	 * @return
	 */
	private  static boolean isOpenBt()
	{
		 boolean result=false;
		 // Relies on bluetoothManager having been set in onStartCommand; the adapter is re-read
		 // and passed to BtDevManager, and the result is true only if it is enabled.
		 if(supportService)
		 {
			mBluetoothAdapter = bluetoothManager.getAdapter();
			if(mBluetoothAdapter!=null)
			{	
				BtDevManager devManager=BtDevManager.getInstance();
				devManager.setBtAdapter(mBluetoothAdapter);
				if(mBluetoothAdapter.isEnabled()){result=true;}//确保打开的蓝牙设备
			} 
		 }
		return result;
 }
	/**
	 * @Description:重启蓝牙
	 */
	public static void rebootBLE()
	{
		// Runs on its own thread because it sleeps 1.5 s between disable and enable; the adapter
		// is enabled at the end whether or not it was on before.
		new Thread(new Runnable() 
		{ 
			public void run() 
			{ 
				if(mBluetoothAdapter!=null)
				{ 
					Log.i("qjp", "rebootBLE2");
					if(mBluetoothAdapter.isEnabled())
					{
						Log.i("qjp", "rebootBLE3");
						mBluetoothAdapter.disable();//关闭蓝牙
					}
					try 
					{  
						Thread.sleep(1500);//1500ms后再打开
					} 
					catch (InterruptedException e) 
					{ 
						e.printStackTrace();
					} 
					Log.i("qjp", "rebootBLE4");
					mBluetoothAdapter.enable(); 
					Log.i("qjp", "rebootBLE5");
				}
				Log.i("qjp", "rebootBLE6");
			}
		}).start(); 
	}
	/**
	 * @Description:开启扫描设备
	 */
	public static void startScan(int timeOut)
	{
		// With Bluetooth off, no scan starts, and the timeout runnable fires after 1 s so
		// BtDevManager still gets FINISH_SCAN_DEV.
		if(isOpenBt())
		{
			finishScan=false;
			Log.i("qjp","start scan dev...1");
			scanDevice(true,timeOut);//开启扫描
		}
		else//1s后结束扫描
		{
			mHandler.postDelayed(runnable, 1000);
		}
		
	}
	/**
	 * @Description:结束扫描
	 */
	public static void stopScan()
	{
		// Only below API 23 does this stop the scan and reset the flags; on 23 and above it
		// changes nothing.
		if (mBluetoothAdapter!=null&&Build.VERSION.SDK_INT<23) 
		{
			mHandler.removeCallbacks(runnable);
			mBluetoothAdapter.stopLeScan(LeScanClass.mLeScanCallback);
			Log.i("qjp"," stop scan devs");
			finishScan=true;//完成扫描
			isScanDev=false;//停止扫描
		}
	}
	/**
	 * @Description:扫描设备
	 * @param enable
	 * @param timeOut
	 */
	private static void scanDevice(final boolean enable,int timeOut) 
	{
		if(enable)
		{
			 // A pending timeout is removed first so an earlier scan's timer cannot end this one
			 // early. Example: a timeOut of 10000 ends the scan 10 s later; 0 or less leaves it
			 // running until stopScan.
			 mHandler.removeCallbacks(runnable);
			 if(timeOut>0){mHandler.postDelayed(runnable,timeOut);}//超时扫描
			 finishScan=false;//还未完成扫描
			 isScanDev=true;
			 ScanThread scanThread=new ScanThread();
			 scanThread.start();
	    } 
		else 
		{
			finishScan=true;//已经完成扫描
			mBluetoothAdapter.stopLeScan(LeScanClass.mLeScanCallback);
			isScanDev=false;
			//--------------结束蓝牙扫描----------------------------
		}
    }
	/**
	 * @Description:开启扫描线程
	 */
	@SuppressWarnings("deprecation")
	static class ScanThread extends Thread
	{
		@Override
		public void run() 
		{
			super.run();
			Log.i("qjp","start scan dev...");
			UUID[] diaperUUID={UUID.fromString(GattAttributes.DIAPER_UUID)};
			// Limits the LE scan to advertisements that list the DIAPER_UUID service; results
			// arrive on mLeScanCallback.
			mBluetoothAdapter.startLeScan(diaperUUID,LeScanClass.mLeScanCallback);
		}
	}
	//----------------------判断设备是否是尿布类设备------------------------
		/**
		 * @Description:判断是否是一个尿布类设备
		 * @param scanData
		 * @return
		 */
		private static boolean isKindOfDiaper(byte[] scanData)
		{
			// Walks the advertisement as length-prefixed structures, where each length byte counts
			// the type byte and the data that follow it.
			if(scanData!=null&&scanData.length>0)
			{
				int index=0;
				int lenValue=scanData[index]&0xFF;
				// A zero length byte marks the padding at the end of the record and stops the
				// walk.
				while (lenValue!=0)
				{
					// The five compared bytes need at least six bytes from index (length, type and
					// four more); with fewer left, the walk stops.
					if(index+5>=scanData.length){break;}
					//----------匹配厂商自定义数据（类型0xFF）------------------------
					if((scanData[index+1]&0xFF)==CMDHead.DIAPER_MATCH_TAG0)
					{
						//----------蓝牙设备编号----------------------
						if((scanData[index+2]&0xFF)==CMDHead.DIAPER_MATCH_TAG1)
						{
							if((scanData[index+3]&0xFF)==CMDHead.DIAPER_MATCH_TAG2)
							{
								if((scanData[index+4]&0xFF)==CMDHead.DIAPER_MATCH_TAG3)
								{
									if((scanData[index+5]&0xFF)==CMDHead.DIAPER_MATCH_TAG4)
									{
										return true;
									}
									
								}
							}
						}
					}
					
					// Example: a lenValue of 2 at index 0 covers bytes 1 and 2, so the next length
					// byte is at index 3.
					index+=lenValue+1;
					// Stops when the next structure would start past the end of the record.
					if(index>=scanData.length){break;}
					lenValue=scanData[index]&0xFF;
				}
			}
			return false;
		}
		
}
