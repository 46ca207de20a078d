/*
 * Exposes methods that page script calls with string arrays, forwards them to BtSDK, BtDevManager,
 * DownloadMgr, DatabaseMgr and DiaperThreadMgr, and reports results by passing uexDiaper script
 * strings to onCallback on the static plugObj instance. The first instance constructed starts
 * BtService and becomes plugObj, every instance registers with EUExObjectMgr, and destroying the
 * last registered one ends the process. Much of the work is posted through runOnUiThread, which
 * needs mContext to be an Activity. The class also keeps keyed dialogs, a single pending alarm,
 * two SQLite tables and a pair of polling threads.
 */
package com.pelletia.ddbtsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;

import com.pelletia.ddbtsdk.db.DatabaseMgr;
import com.pelletia.ddbtsdk.db.DbHelper;
import com.pelletia.ddbtsdk.db.DiaperThread;
import com.pelletia.ddbtsdk.db.DiaperThreadMgr;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;
import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

@SuppressLint("NewApi")
public class EUExTestObject extends EUExBase {
	/**
	 * Every callback in this class goes through this static reference rather than through this, so
	 * results reach the instance that was constructed first or that last called initSDK(String[]).
	 */
	private static EUExTestObject plugObj;
	/**
	 * Set by initSDK() to the context that started BtService and handed back by getServiceContext.
	 */
	private static Context serviceCtx; 
	/**
	 * Each callback appends an argument list such as "('1');" to one of these prefixes and hands
	 * the whole string to onCallback.
	 */
	static final String func_init_sdk_callback = "javascript:uexDiaper.initSdkCallback";  
	
	static final String func_scan_devs_callback = "javascript:uexDiaper.scanCallback";  
	static final String func_connect_result_callback = "javascript:uexDiaper.connectCallback";  
	static final String func_dev_upgrade_callback = "uexDiaper.dev_upgrade_callback";
	static final String func_socket_msg_callback = "javascript:uexDiaper.socketMsgCallback";  		
	static final String func_loop_upgrade_firmware_cb="javascript:uexDiaper.loopUpgradeFirmwareCallback";
	static final String func_firmware_init_cb="javascript:uexDiaper.firmwareInitCallback";	
	static final String func_firmware_img_ver_cb="javascript:uexDiaper.firmwareImgVerCallback";
	static final String func_check_update_callback="javascript:uexDiaper.checkUpdateCb";
	static final String func_clean_diaper_data_cb="javascript:uexDiaper.cleanDeviceDataCallback";
	static final String func_diaper_init_cb = "javascript:uexDiaper.dbInitCb";
	static final String func_get_diaper_info_cb = "javascript:uexDiaper.getDiaperInfoCb";
	
	static final String func_dev_rec_pkt_callback = "javascript:uexDiaper.recPktCallback";
	static final String func_time_tick_callback = "javascript:uexDiaper.timeTickCallback";  
	static final String func_timer_callback = "javascript:uexDiaper.timerCallback";
	private static final String func_storage_path_callback = "javascript:uexDiaper.storage_path_callback";
	private final static String serviceName="com.pelletia.ddbtsdk.BtService";
	/**
	 * Cleared by each constructor, set by both exit paths before the process is killed, and read
	 * through isExitApp.
	 */
	private static boolean exitApp=false;
	/**
	 * Public static flag that suspendSDK sets and resumeSDK clears; this class only writes it.
	 */
	public static boolean  isRunBackground=false;
	private static BtFeedDog btFeedDog;
	
	/**
	 * Overwritten by every constructor, so getContext returns the newest instance's context while
	 * getObjContext returns this instance's own mContext.
	 */
	private static Context myContext = null;	
	private int  objTag=0;
	private static final String func_dialog_callback="javascript:uexDiaper.dialogCallback";
	/**
	 * Static, so dialogs created by any instance share one list and IDs are matched across
	 * instances.
	 */
	private static List<CustomDialog> dialogList=new ArrayList<CustomDialog>();
	/**
	 * Only the first instance becomes plugObj and starts the SDK; later ones are just registered
	 * with EUExObjectMgr, which destroy later counts to decide when to exit.
	 */
	public EUExTestObject(Context context, EBrowserView view) {
		super(context, view); 	
		exitApp=false;
		
		if (plugObj == null) {
			plugObj = this; 
			initSDK();
		}
		
		myContext = context;						
		
		EUExObjectMgr inst = EUExObjectMgr.getInstance();
		inst.pushObject(this);
	}
	public Context getContext() {
		return myContext; 
	}
	public Context getObjContext(){
		return mContext;
	}
	
	public Context getServiceContext(){
		return serviceCtx;
	}
	
	public static EUExTestObject getInstance() {
		return plugObj;
	}
	
	public int getObjTag(){
		return objTag;
	}
	public void setObjTag(int tag){
		objTag=tag;
	}
	
	
	/**
	 * Starts BtService with the manualStartService extra, records mContext as the service context,
	 * clears BtDev.connectRecord and gives BtDevManager the context; synchronized so two instances
	 * cannot interleave these steps.
	 */
	public synchronized void initSDK(){
		//此处启动一次服务，手工初始化一次serviceCtx
		Intent intent=new Intent();
		isServiceWork();
		intent.putExtra(GattAttributes.manualStartService, GattAttributes.manualStartService);
		mContext.startService(intent.setClass(mContext, BtService.class));
		
		serviceCtx=mContext;	
		BtDev.connectRecord.clear();			
		BtDevManager operator=BtDevManager.getInstance();
		operator.setContext(mContext);
	}
	
	public void startWatchDog(String[] parm){
		btFeedDog=BtFeedDog.getInstance(mContext, new BtFeedDog.DogRespond() {					
			@Override
			public void onDogBite() {
				exitApplication(null);				
			}
		});
		btFeedDog.letDogGo();
	}
	
	/**
	 * Asks for up to 0xffff running services and returns true when any class name contains
	 * serviceName; an empty list gives false.
	 */
	private boolean isServiceWork(){
		ActivityManager myManager=(ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE); 
		List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(0xffff);
		
		if (runningService.size()>0){
			boolean isWork = false;
			for (int i = 0; i < runningService.size(); i++) {  
                if (runningService.get(i).service.getClassName().contains(serviceName))  {  
                	isWork = true;  
                	break;  
                }  
            }  
			return isWork;			
		}
		return false;
	}

	protected boolean clean() {
		return true;
	}
	/**
	 * Rebinds plugObj to this instance before delegating to BtSDK, so every later callback is
	 * delivered to the caller of this method.
	 */
	@SuppressLint("NewApi")
	public synchronized void initSDK(String[] args){
		plugObj = this;
		BtSDK inst = BtSDK.getInstance();
		inst.initSDK();
	}
	
	/**
	 * Reports '0' when BLE is unsupported, '2' when BtService.isOpenBle() is false, '1' when
	 * orgBtState() is also true and '3' when it is false.
	 */
	public void initSDKCallback(boolean bSupportBle) {
		String resCallback = null;
		if (bSupportBle) {			
			if (BtService.isOpenBle()){
				if (BtService.orgBtState())
					resCallback = func_init_sdk_callback + "('1');";
				else{
					resCallback = func_init_sdk_callback + "('3');";
				}
			}				
			else{
				resCallback = func_init_sdk_callback + "('2');";
			}
		} else {
			resCallback = func_init_sdk_callback + "('0');";
		}
		plugObj.onCallback(resCallback);
	}
	
	public void suspendSDK(String[] args){
		isRunBackground=true;
	}
	
	public void resumeSDK(){		
		isRunBackground=false;
	}
	
	/**
	 * The argument is seconds as a float, turned into whole milliseconds: "2.5" gives 2500,
	 * "0.0015" truncates to 1. With no argument nothing is scanned; a non-numeric one throws
	 * NumberFormatException.
	 */
	@SuppressLint("NewApi")
	public void scanDev(String[] args) {		
		if (args.length>=1){
			float sec=Float.parseFloat(args[0]);		
			BtSDK inst = BtSDK.getInstance();
			inst.startScanDev(0, (int)(sec*1000));
		}		
	}
	
	private static String escapeJsString(String value) {
		String str = String.valueOf(value);
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == ' ' || c == ',' || c == '.' || c == ':' || c == '-' || c == '_') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
	
	/**
	 * With state 1 and devMac "AA:BB" this sends scanCallback('1','AA:BB'); colons pass through
	 * unescaped.
	 */
	public void scanBtDevsCallback(int state, String devMac) {
		String resCallback = func_scan_devs_callback + "('" + state + "','" + escapeJsString(devMac) + "');";
		plugObj.onCallback(resCallback);
	}
	
	public void stopScanDev(String[] args) {
		BtService.stopScan();
	}

	@SuppressLint("NewApi")
	public void connectDev(String[] para) {
		if (para.length>=1){
			BtSDK inst = BtSDK.getInstance();
			inst.connectDev(para[0]);
		}		
	}
	
	/**
	 * The state is sent as its quoted value and type as a bare number, for example
	 * connectCallback('id','v',2).
	 */
	public void connectStateCallback(String devID, BtConnectState state, int type) {
		String resCallback = null;
		if (func_connect_result_callback == null)
			return;
		resCallback = func_connect_result_callback + "('" + escapeJsString(devID) + "','" + state.getValue() + "'," + type + ");";
		plugObj.onCallback(resCallback);		
	}
	
	public void disconnectDev(String[] para){
		if (para.length>=1){
			BtDevManager inst = BtDevManager.getInstance();
			inst.disConnectDev(para[0]);
		}		
	}
	
	/**
	 * Sends the percentage through the base class jsCallback with two zero arguments, unlike the
	 * other callbacks which build a script string for onCallback.
	 */
	public void upgradeProgressCallback(int pre){
		jsCallback(func_dev_upgrade_callback, 0, 0, String.valueOf(pre));
		return;
	}
	
	/**
	 * Needs at least two parameters, yet only para[0] is forwarded, with null as the second
	 * argument.
	 */
	@SuppressLint("NewApi")
	public void upgradeDev(String[] para) {	
		if (para.length>=2){
			BtDevManager inst = BtDevManager.getInstance();
			inst.upgradeDev(para[0],null);
		}
		
	}	
	
	/**
	 * Indexes dev[0] without a length check, so an empty array throws
	 * ArrayIndexOutOfBoundsException; the same holds for getDiaperCount and getSensorRtData.
	 */
	public void getDevVersion(String[] dev){
		BtDevManager inst = BtDevManager.getInstance();
		inst.getDevVersion(dev[0]);
	}
	
	public void getDiaperCount(String[] dev){
		BtDevManager inst = BtDevManager.getInstance();
		inst.getDiaperCount(dev[0]);
	}
	
	public void getSensorRtData(String[] dev){
		BtDevManager inst = BtDevManager.getInstance();
		inst.getSensorRtCount(dev[0]);
	}
	
	@SuppressLint("NewApi")
	public void isConnected(String[] dev){
	}
	
	public synchronized void stopBtSDK() {
		BtSDK inst = BtSDK.getInstance();
		inst.stopDiaperSDK();
	}
	
	/**
	 * Unregisters this instance; once no registered instance is left the whole application is shut
	 * down before super.destroy() would run.
	 */
	public void destroy(){
		Log.i("DiaperLog", ">>>>>>>>>destroy");
		EUExObjectMgr inst = EUExObjectMgr.getInstance();	
		inst.destroyObject(this);				
		if (inst.getExistObjCount() == 0) 
			exitApplication(null);
		super.destroy();	
	}
	
	/**
	 * Unlike exitApplication this path does not cancel the alarm, stop the watchdog or stop
	 * BtService before ending the process.
	 */
	public void exitAppByBlueToothOff(){						
		EUExObjectMgr inst = EUExObjectMgr.getInstance();
		inst.release();
		exitApp=true;
		stopBtSDK();
		System.exit(0);	
		android.os.Process.killProcess(android.os.Process.myPid());       
	}
	/**
	 * Releases all instances, marks exitApp, cancels any pending alarm, stops the SDK, stops the
	 * watchdog if one was started and stops BtService, then exits the VM and kills the process.
	 */
	public void exitApplication(String[] arg){
		EUExObjectMgr inst = EUExObjectMgr.getInstance();
		inst.release();
		exitApp=true;
		stopAlarm();
		stopBtSDK();
		if (btFeedDog!=null)
			btFeedDog.destroy();
		BtService serv=BtService.getInstance();	
		serv.stopBtService();
		System.exit(0);		
		android.os.Process.killProcess(android.os.Process.myPid());       
	}
	
	public static boolean isExitApp(){				
		return exitApp;		
	}
	
	/**
	 * Splits the external storage path on "/" and drops empty pieces, so "/storage/emulated/0" is
	 * sent as ["storage","emulated","0"].
	 */
	public void getStorageDir(String[] arg){
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {				
				String storPath=Environment.getExternalStorageDirectory().getAbsolutePath();
				JSONArray arr=new JSONArray();
				if ((storPath!=null)&&(!storPath.equals(""))){
					String[] strs=storPath.split("/");
					for (int i=0;i<strs.length;i++){
						String str=strs[i];
						if (!str.equals(""))
							arr.put(str);
					}
				}
				String resCallback=func_storage_path_callback+ "('" +  arr.toString() + "');";				
				plugObj.onCallback(resCallback);				
			}
		});			
	}
	
	/**
	 * Like setUTCTime, stopGetData, getBattery and getFirmwareVersion, this demands exactly one
	 * argument and silently ignores any other count.
	 */
	public void getStatus(String[] arr){
		if ((arr==null)||(arr.length!=1))
			return;
		BtSDK inst = BtSDK.getInstance();
		inst.getStatus(arr[0]);
	}
	
	/**
	 * Requires exactly four arguments; the last three are parsed as ints and a non-numeric one
	 * throws NumberFormatException.
	 */
	public void startGetData(String[] arr){
		if ((arr==null)||(arr.length!=4))
			return;
		BtSDK inst = BtSDK.getInstance();
		
		inst.startGetData(arr[0],Integer.parseInt(arr[1]),Integer.parseInt(arr[2]),Integer.parseInt(arr[3]));
	}
	
	public void setUTCTime(String[] arr){
		if ((arr==null)||(arr.length!=1))
			return;
		BtSDK inst = BtSDK.getInstance();
		inst.setUTCTime(arr[0]);		
	}
	
	public void stopGetData(String[] arr){
		if ((arr==null)||(arr.length!=1))
			return;
		BtSDK inst = BtSDK.getInstance();
		inst.stopGetData(arr[0]);
	}
	
	/**
	 * Silently drops the packet when either value is null; both are escaped before being quoted.
	 */
	public void devRecPktCallback(String devID, String byteData) {
		if (devID == null || byteData == null)
			return;
		String tempStr = func_dev_rec_pkt_callback + "('" + escapeJsString(devID) + "','" + escapeJsString(byteData) + "');";
		plugObj.onCallback(tempStr);
	}
	
	public void timeTickCallback() {
		String tempStr = func_time_tick_callback + "();";
		plugObj.onCallback(tempStr);
	}
	
	/**
	 * The period string must parse as an int, otherwise Integer.parseInt throws before any
	 * broadcast is sent.
	 */
	public void startTimer(String[] arr){
		if ((arr==null)||(arr.length!=1))
			return;
		Intent intent = new Intent();  
		intent.setAction(GattAttributes.ACTION_DIAPER_TIME_TICK);  
		// Sends the period as a broadcast with the action ACTION_DIAPER_TIME_TICK, and the receiver
		// starts ticking with it.
		intent.putExtra(GattAttributes.EXTRA_TIME_TICK_PERIOD, Integer.parseInt(arr[0]));
		mContext.sendBroadcast(intent);  	
	}
	
	/**
	 * Only the first element is logged; an empty or null array is ignored.
	 */
	public void log(String[] arr){
		if ((arr==null)||(arr.length<=0))
			return;
		Log.d("DiaperLog", ">>>>>>>>>>>diaper log:"+arr[0]);
	}
	/**
	 * Linear search returning the first dialog whose ID equals dialogID, or null when none does.
	 */
	private CustomDialog getDialogByID(String dialogID){
		Log.i("DiaperLog", "@@@@@@@getDialogByID@@@@@dialogID:"+dialogID);
		for (CustomDialog dialog:dialogList){
			if (dialog==null){
				Log.i("DiaperLog", "@@@@@@@dialog==null");
			}else{
				Log.i("DiaperLog", "@@@@@@@dialog!=null");
			}
			Log.i("DiaperLog", "@@@@@@@dialog.getDialogID():"+dialog.getDialogID()+" dialogID:"+dialogID);
			if (dialog.getDialogID().equals(dialogID))
				return dialog;
		}
		return null;
	}
	
	/**
	 * Returns true only when a dialog with that ID was found and taken out of dialogList; the
	 * dialog itself is not dismissed here.
	 */
	private boolean removeDialog(String dialogID){
		CustomDialog dialog=getDialogByID(dialogID);
		if (dialog!=null){
			dialogList.remove(dialog);
			return true;
		}
		return false;
	}
	
	/**
	 * Expects title, message, button text and timeout in seconds; a fifth element picks the dialog
	 * type and a sixth the dialog ID. Fewer than four elements does nothing.
	 */
	public void showDialog(String[] arr){
		if ((arr==null) || (arr.length<4))
			return;
		
		final String title=arr[0];
		final String msg=arr[1];
		final String btnMsg=arr[2];
		final int timeout=Integer.parseInt(arr[3]);
		// With fewer than six elements the ID is "", so every such dialog replaces the previous
		// one that also has the empty ID.
		final String dialogID= arr.length>=6?arr[5]:"";
		
		// An existing dialog with the same ID is removed from the list and dismissed before the
		// new one is added, keeping IDs in dialogList distinct.
		CustomDialog oldDialog=getDialogByID(dialogID);
		if(oldDialog!=null){
			removeDialog(oldDialog.getDialogID());
			oldDialog.dismissTheDialog();
		}
		
		final CustomDialog myDialog=new CustomDialog(this.mContext,new CustomDialog.DialogInter() {
			@Override
			public void onSure(CustomDialog dialog) {
				// The confirm callback sends (id,1,type); the dialog is then dismissed if still
				// showing and removed from the list.
				String resCallback=func_dialog_callback+ "('" +  dialog.getDialogID() + "',1,"+dialog.getDialogType().getValue()+");";
				plugObj.onCallback(resCallback);
				
				if (dialog!=null){
					if (dialog.isShowing())
						dialog.dismiss();
					removeDialog(dialog.getDialogID());
				}				
			}
			
			@Override
			public void onDialogDismiss(CustomDialog dialog) {
				// The dismiss callback sends only (id,0), without the type.
				String resCallback=func_dialog_callback+ "('" +  dialog.getDialogID() + "',0);";
				plugObj.onCallback(resCallback);
				
				if (dialog!=null){
					if (dialog.isShowing())
						dialog.dismiss();
					removeDialog(dialog.getDialogID());
				}
			}
		},dialogID);
		
		dialogList.add(myDialog);
		
				myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				myDialog.createDialog(); 
				// The timeout is given in seconds, so "5" becomes 5000 ms.
				myDialog.setDismissTimeout(timeout*1000);
				if (arr.length==4)
					myDialog.updateDialogUI(title,msg,btnMsg,DialogType.DIALOGTYPE_UNKNOWN);
				else{
					// A fifth element that matches none of the known type values falls back to
					// DIALOGTYPE_MALE; a non-numeric one throws NumberFormatException.
					DialogType dialogType=DialogType.DIALOGTYPE_MALE;
					if (Integer.parseInt(arr[4])==DialogType.DIALOGTYPE_MALE.getValue())
						dialogType=DialogType.DIALOGTYPE_MALE;
					else if(Integer.parseInt(arr[4])==DialogType.DIALOGTYPE_FEMALE.getValue())
						dialogType=DialogType.DIALOGTYPE_FEMALE;
					else if(Integer.parseInt(arr[4])==DialogType.DIALOGTYPE_BATTERY.getValue())
						dialogType=DialogType.DIALOGTYPE_BATTERY;
					else if(Integer.parseInt(arr[4])==DialogType.DIALOGTYPE_OLD_FEMALE.getValue())
						dialogType=DialogType.DIALOGTYPE_OLD_FEMALE;
					else if(Integer.parseInt(arr[4])==DialogType.DIALOGTYPE_OLD_MALE.getValue())
						dialogType=DialogType.DIALOGTYPE_OLD_MALE;
					myDialog.updateDialogUI(title,msg,btnMsg,dialogType);
				}					
				myDialog.show();
				
	}
	
	/**
	 * With exactly one argument only the dialog with that ID is dismissed; a null array or any
	 * other count dismisses every dialog in the list.
	 */
	public void dismissDialog(String[] arr){
		if ((arr!=null) && (arr.length==1)){
			CustomDialog dialog=getDialogByID(arr[0]);
			if (dialog!=null){
				dialog.dismissTheDialog();
			}
		}else{
			for (CustomDialog dialog:dialogList){
				if (dialog!=null){
					dialog.dismissTheDialog();
				}
			}
		}
	}
	
	/**
	 * Static and shared by all instances; holding it lets stopAlarm cancel the alarm later, and it
	 * is null when no alarm is pending.
	 */
	private static PendingIntent pendingIntent=null;
	/**
	 * The single argument is a delay in milliseconds. Any earlier alarm is cancelled first, so at
	 * most one is pending.
	 */
	public void startTimerTask(String[] param){
		if ((param!=null) && (param.length==1)){
			stopAlarm();
			AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(mContext, BtAlarmReceiver.class);
			pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
			// RTC_WAKEUP measures from wall-clock time, so "60000" fires about one minute after
			// this call and can wake the device.
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+Integer.parseInt(param[0]), pendingIntent);
			Log.i("DiaperLog", "====start alarm:"+System.currentTimeMillis()+" delay:"+Integer.parseInt(param[0]));
		}
	}
	
	/**
	 * Posts the timerCallback script to the UI thread so it reaches plugObj from there whatever
	 * thread calls this.
	 */
	public void timeoutCallback(){
		((Activity) mContext).runOnUiThread(new Runnable() {				
			@Override
			public void run() {					
				String jsCallBack=func_timer_callback+"();";
				Log.i("DiaperLog", ">>>>>>>>> alarm 1"+"jsCallBack:"+jsCallBack);
				plugObj.onCallback(jsCallBack);								
			}
		});	
	}
	
	public void stopTimerTask(String[] param){
		stopAlarm();
	}

	/**
	 * Does nothing when no alarm is pending; otherwise cancels it and clears the reference so a
	 * second call is harmless.
	 */
	private void stopAlarm(){
		if(pendingIntent!=null){
			AlarmManager alarmManager=(AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			Log.i("DiaperLog", "sttop alarm");
			pendingIntent=null;
		}
	}	
	
	/**
	 * Three arguments call the int,int,String overload and two or at least four call the int,int
	 * one; a null array or a single argument falls back to (0, 1).
	 */
	public void checkUpdate(String[] parm){
		if ((parm!=null)&&(parm.length>=2)){
			if (parm.length==3){
				DownloadMgr.getInstance(mContext,this).startCheckVersion(Integer.parseInt(parm[0]), Integer.parseInt(parm[1]),parm[2]);
			}				
			else
				DownloadMgr.getInstance(mContext,this).startCheckVersion(Integer.parseInt(parm[0]), Integer.parseInt(parm[1]));
		}
		else{
			DownloadMgr.getInstance(mContext,this).startCheckVersion(0, 1);
		}		
	}
	
	/**
	 * Called with the check result, which is escaped and sent to checkUpdateCb on the UI thread.
	 */
	public void checkUpdateCb(final String data) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {				
				String resCallback = func_check_update_callback+ "('" + escapeJsString(data) + "');";				
				plugObj.onCallback(resCallback);				
			}
		});	
	}

	/**
	 * The second element, when present, picks the output directory; a null or empty array starts
	 * nothing.
	 */
	public void startDownload(String[] parm){
		if ((parm!=null)&&(parm.length>0)){
			String url=parm[0];
			if (parm.length>1){
				String outDir=parm[1];
				DownloadMgr.getInstance(mContext,this).startDownload(url,outDir);
			}
			else
				DownloadMgr.getInstance(mContext, this).startDownload(url);
		}
	}
	
	public void getBattery(String[] args){
		if ((args==null)||(args.length!=1))
			return;
		BtSDK inst = BtSDK.getInstance();
		inst.getBattery(args[0]);
	}
	
	public void getFirmwareVersion(String[] args){
		if ((args==null)||(args.length!=1))
			return;
		BtSDK inst = BtSDK.getInstance();
		inst.getFirmwareVersion(args[0]);
	}
	
	/**
	 * Escapes the message and delivers it on the UI thread.
	 */
	public void socketMsgCallback(final String msg) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {				
				String resCallback = func_socket_msg_callback + "('" + escapeJsString(msg) + "');";				
				plugObj.onCallback(resCallback);				
			}
		});			
	}
	
	/**
	 * Opens the raw resource "diaper_image" and starts the firmware transfer from offset 0; the
	 * length BtSDK returns is sent to firmwareInitCallback.
	 */
	public void upgradeFirmwareInit(String[] parm){
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {				
				int startnum=0;
				
				int upgID=EUExUtil.getResRawID("diaper_image"); 
				
				InputStream is = mContext.getResources().openRawResource(upgID);
				BtSDK btsdk = BtSDK.getInstance();
				 
				int pkgLen=btsdk.upgradeFirmwareInit(is,startnum);
				String jsCallBack = func_firmware_init_cb+ "('" + pkgLen + "');";
				plugObj.onCallback(jsCallBack);				
			}
		});				
	}
	
	/**
	 * The upgrade step runs on the calling thread; only its boolean result is moved to the UI
	 * thread and sent as 1 or 0.
	 */
	public void loopUpgradeFirmware(final String[] args){
		if ((args==null)||(args.length!=1))
			return;
		final boolean result=BtSDK.getInstance().continueUpgradeData(args[0]);
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String jsCallBack = func_loop_upgrade_firmware_cb+ "('" + (result?1:0) + "');";
				plugObj.onCallback(jsCallBack);	
			}
		});
		
	}
	
	public void setEndUpgradeFirmware(String[] args){
		BtSDK btsdk = BtSDK.getInstance();
		btsdk.endUpgradeFirmware();
	}
	
	/**
	 * Reads the version of the bundled "diaper_image" firmware and sends it to
	 * firmwareImgVerCallback.
	 */
	public void getFirmwareImgVer(String[] parm){		
		((Activity) mContext).runOnUiThread(new Runnable() {			
			@Override
			public void run() {							
				// Stays -1, and is sent as such, when an IOException is thrown before getImgVer
				// returns a value.
				int ver=-1;										
				int upgID=EUExUtil.getResRawID("diaper_image"); 
				try {
					InputStream fis =mContext.getResources().openRawResource(upgID);
					BtSDK btsdk = BtSDK.getInstance();
					ver=btsdk.getImgVer(fis);
					fis.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}				
				
				String jsCallBack = func_firmware_img_ver_cb+ "('" + ver + "');";
				plugObj.onCallback(jsCallBack);				
			}
		});				
	}
	
	/**
	 * The clear runs on the calling thread; the UI thread then sends {"devID":..., "isClean":1 or
	 * 0} escaped as one string. A null or empty array does nothing.
	 */
	public void cleanDeviceData(final String[] parm){
		if ((parm!=null)&&(parm.length>0)){
			final boolean ret=BtSDK.getInstance().cleanDeviceData(parm[0]);
			Log.i("DiaperLog","@@@@@cleanDeviceData dev:"+parm[0]
						+" ret:"+ret);
			
			((Activity) mContext).runOnUiThread(new Runnable() {			
				@Override
				public void run() {	
					JSONObject obj=new JSONObject();
					try {
						obj.put("devID", parm[0]);
						obj.put("isClean", ret?1:0);								
						String jsCallBack = func_clean_diaper_data_cb+ "('" + escapeJsString(obj.toString()) + "');";	
						Log.i("DiaperLog", "@@@@@cleanDeviceData jsCallBack:"+jsCallBack);
						plugObj.onCallback(jsCallBack);				
					} catch (JSONException e) {
						e.printStackTrace();
					}									
				}
			});															
		}
	}
	
	public void startTest(String[] parm){
		if ((parm!=null)&&(parm.length==2)){
			BtSDK.getInstance().startTest(parm[0],Integer.parseInt(parm[1]));
		}
	}
	
	/**
	 * Sends '1' only when the JSON in args[0] has a non-empty databaseName and a databaseVersion,
	 * and then stores both in DbHelper's static fields; every other case, including bad JSON,
	 * sends '0'.
	 */
	public void initDatabase(String[] args){
		String result="javascript:uexDiaper.dbInitCb('0');";
		if ((args!=null)&&(args.length>0)){
			try {
				JSONObject obj=new JSONObject(args[0]);
				String dbName=obj.optString("databaseName");
				int dbVersion=obj.optInt("databaseVersion",-1);
				// optInt returns -1 when the key is missing or not a number, and optString returns
				// "" when the name is missing, so either case keeps result at '0'.
				if ((dbVersion==-1)||(dbName.equals(""))){
					
				}else{
					DbHelper.databaseName=dbName;
					DbHelper.databaseVersion=dbVersion;
					result="javascript:uexDiaper.dbInitCb('1');";
				}						
			} catch (JSONException e) {				
				e.printStackTrace();
			}
		}
		final String result2=result;
		((Activity) mContext).runOnUiThread(new Runnable() {			
			@Override
			public void run() {	
				plugObj.onCallback(result2);	
			}
		});	
	}
	
	/**
	 * The JSON job description is handed to DiaperThreadMgr along with this instance; bad JSON is
	 * logged and no job starts.
	 */
	public void doJobInBackground(String[] args){
		if ((args!=null)&&(args.length==1)){
			Log.i("DiaperLog", "@@@@@args lenght");
			try {
				JSONObject obj=new JSONObject(args[0]);
				DiaperThreadMgr thrMgr=DiaperThreadMgr.getInstance(mContext);
				thrMgr.startJob(this, obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds {"isDone","babyID","jobType","data"} from the finished thread, using its thread name
	 * as babyID, and sends it escaped to getDiaperInfoCb on the UI thread.
	 */
	public void dealWithThreadCb(final boolean isDone, final DiaperThread thread){		
		((Activity) mContext).runOnUiThread(new Runnable() {			
			@Override
			public void run() {	
				JSONObject mObject=new JSONObject();
				try {					
					mObject.put("isDone", isDone);
					mObject.put("babyID", thread.getName());
					mObject.put("jobType", thread.getJobType());
					mObject.put("data", thread.getResultJson());
					String jsCallBack = func_get_diaper_info_cb + "('" + escapeJsString(mObject.toString()) + "');";			
					plugObj.onCallback(jsCallBack);
				} catch (JSONException e) {
					e.printStackTrace();
				}											
			}
		});	
	}
	
	/**
	 * Runs both CREATE TABLE statements and both ALTER TABLE statements as one list through
	 * dbTransaction and only logs whether it succeeded.
	 */
	public void createTable(String[] args){
		Log.i("DiaperLog", "@@@@@@createTable");
		List<String> sqls=new ArrayList<String>();
		// The UNIQUE clauses make SQLite reject a second row with the same babyID, bubuID, devID,
		// wth and dd here, or the same babyID, bubuID, devID and dataIndex in originalData.
		String sql="CREATE TABLE bubu (_id INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,startTime INTEGER DEFAULT '0' NOT NULL,duration INTEGER DEFAULT '0' NOT NULL,xxCount INTEGER DEFAULT '0' NOT NULL,shitCount INTEGER DEFAULT '0' NOT NULL,babyID INTEGER DEFAULT '0' NOT NULL,yyyy INTEGER DEFAULT '0' NOT NULL,mth INTEGER DEFAULT '0' NOT NULL,wth INTEGER DEFAULT '0' NOT NULL,dd INTEGER DEFAULT '0' NOT NULL,devID TEXT DEFAULT '0' NOT NULL,bubuID INTEGER DEFAULT '0' NOT NULL,UNIQUE (babyID,bubuID,devID,wth,dd));";
		
		String sql2="CREATE TABLE originalData (_id INTEGER DEFAULT '0' NOT NULL PRIMARY KEY AUTOINCREMENT,babyID INTEGER DEFAULT '0' NOT NULL,bubuID INTEGER DEFAULT '0' NOT NULL,type INTEGER DEFAULT '0' NOT NULL,xData INTEGER DEFAULT '0' NOT NULL,bData INTEGER DEFAULT '0' NOT NULL,time INTEGER DEFAULT '0' NOT NULL,devID TEXT DEFAULT '0' NOT NULL,dataIndex INTEGER DEFAULT '0' NOT NULL,utc INTEGER DEFAULT '0' NOT NULL,UNIQUE (babyID,bubuID,devID,dataIndex));";
		sqls.add(sql);
		sqls.add(sql2);
		// The old-man analysis (jobType 4) also stores its pee and stool times in bubu.
		sqls.add("ALTER TABLE bubu ADD COLUMN peeTimeList TEXT;");
		sqls.add("ALTER TABLE bubu ADD COLUMN shitTimeList TEXT;");
		boolean ret=DatabaseMgr.getInstance(mContext).dbTransaction(sqls);
		Log.i("DiaperLog", "@@@@@@createTable ret:"+ret);
	}
	
	/**
	 * Each element of the JSON array in args[0] becomes one INSERT, and all of them are passed
	 * together to dbTransaction; an empty array runs nothing.
	 */
	public void insertData(String[] args){
		if ((args!=null)&&(args.length>0)){
			try {
				JSONArray array=new JSONArray(args[0]);
				Log.i("DiaperLog", " array len:"+array.length());
				if (array.length()>0){	
					List<String> sqls=new ArrayList<String>();
					List<String> mList=new ArrayList<String>();
					for (int i=0;i<array.length();i++){
						// Missing numeric keys become 0 and a missing devID becomes "", so
						// {"babyID":3,"devID":"a'b"} gives VALUES (3,0,0,0,0,0,'a''b',0,0).
						JSONObject obj=(JSONObject)array.opt(i);
						// devID is quoted as a SQL string literal, so embedded quotes are doubled
						String sql="INSERT INTO originalData (babyID,bubuID,type,xData,bData,time,devID,dataIndex,utc) VALUES ("
								 +obj.optInt("babyID")+","
								 +obj.optInt("bubuID")+","
								 +obj.optInt("type")+","
								 +obj.optInt("xData")+","
								 +obj.optInt("bData")+","
								 +obj.optInt("time")+",'"
								 +obj.optString("devID").replace("'", "''")+"',"
								 +obj.optInt("dataIndex")+","
								 +obj.optInt("utc")+
								 ");";
						sqls.add(sql);
					}
					boolean ret=DatabaseMgr.getInstance(mContext).dbTransaction(sqls);
					Log.i("DiaperLog", "@@@@@@insertData ret:"+ret);
				}				
			} catch (JSONException e) {
				e.printStackTrace();
			}			
			
		}
	}
	
	public void getFlashCount(String[] args){
		if ((args!=null)&&(args.length>0)){
			BtSDK inst = BtSDK.getInstance();
			inst.getFlashCount(args[0]);
		}
	}
	
	/**
	 * Opens the system location settings screen with request code 0; no result handling is done
	 * here.
	 */
	public void openGpsForBLEBgScan(String[] args){
		Intent intent=new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		((Activity) mContext).startActivityForResult(intent, 0);		
	}
	
	private Handler handler=null;
	/**
	 * Runs on the main looper and turns each message's name and data into a recPktCallback script;
	 * a message without a name is skipped.
	 */
	private Handler mCallbackHandle = new Handler(Looper.getMainLooper())
	 { 
		 @Override
	     public void handleMessage(Message msg) { 
			 Bundle bundle = msg.getData(); 
			 String name = bundle.getString("name","");
			 int data=bundle.getInt("data");
			 if (!name.equals("")){
				 String jsCallBack = "javascript:uexDiaper.recPktCallback('"+name+"','"+data+"');";
				 plugObj.onCallback(jsCallBack);
			 }			 
	     } 
	 };
	 /**
	  * Volatile so that stopData, called from another thread, is seen by both polling loops, which
	  * end after their current 100 ms sleep.
	  */
	 private volatile boolean needGetData=true;
	/**
	 * Starts two threads that each wake every 100 ms and post to the UI thread, where a counter is
	 * bumped and sent through mCallbackHandle as "thread1" or "thread2". They keep running until
	 * stopData is called, and each call starts a new pair.
	 */
	public void getData(String[] args){
		needGetData=true;
		this.handler=new Handler(Looper.getMainLooper());
		Log.i("DiaperLog","=============getData...");
		new Thread(new Runnable() {				
			@Override
			public void run() { 
				while(needGetData){
					try {
						Thread.sleep(100);					
						((Activity) mContext).runOnUiThread(new Runnable() {					
							@Override
							public void run() {								
								// The counter wraps from Integer.MAX_VALUE back to 0 instead of
								// overflowing to a negative value.
								if (loopCount1==Integer.MAX_VALUE)
									loopCount1=0;
								else
									loopCount1++;
								
								Message msg=Message.obtain();
								Bundle bundle = new Bundle(); 
								bundle .putString("name","thread1");
								bundle.putInt("data", loopCount1); 
								msg.setData(bundle);//mes利用Bundle传递数据 
								mCallbackHandle.sendMessage(msg);
							}
						});
					} catch (InterruptedException e) {
						e.printStackTrace();
					}		
				}					
			}
		}).start();
		
		
		// Same loop as the first thread, but with its own counter and the name "thread2".
		new Thread(new Runnable() {				
			@Override
			public void run() { 
				while(needGetData){
					try {
						Thread.sleep(100);					
						((Activity) mContext).runOnUiThread(new Runnable() {					
							@Override
							public void run() {								
								if (loopCount2==Integer.MAX_VALUE)
									loopCount2=0;
								else
									loopCount2++;
								
								Message msg=Message.obtain();
								Bundle bundle = new Bundle(); 
								bundle .putString("name","thread2");
								bundle.putInt("data", loopCount2); 
								msg.setData(bundle);//mes利用Bundle传递数据 
								mCallbackHandle.sendMessage(msg);
							}
						});
					} catch (InterruptedException e) {
						e.printStackTrace();
					}		
				}					
			}
		}).start();
	}
	
	/**
	 * These counters are changed only inside runOnUiThread tasks, so both are updated on the UI
	 * thread alone.
	 */
	private  int loopCount1=0;
	private  int loopCount2=0;
	/**
	 * Only clears the flag; the threads stop on their next loop check, and messages already posted
	 * are still delivered.
	 */
	public void stopData(String[] args){
		needGetData=false;
	}
	
}
