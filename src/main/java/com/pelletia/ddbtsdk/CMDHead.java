/*
 * Holds shared protocol constants as public static finals, grouped by prefix: acknowledgement
 * codes, command codes, package-state markers, test-mode function codes, scan-status ints and five
 * match-tag ints. It also has one instance method that searches the running services for a single
 * fixed class name. No state is shared between members apart from these constants.
 */
package com.pelletia.ddbtsdk;

import android.app.Activity;
import android.app.ActivityManager;

import java.util.List;

public class CMDHead extends Activity{
	/**
	 * The acknowledgement values 0x10 to 0x13 are the same as CMD_UTC through CMD_UPGRADE, so a
	 * byte's meaning depends on where it is read, not on its value.
	 */
	public static final byte ACK_SUCCESS = 0x10;
	public static final byte ACK_BUSY = 0x11;
	public static final byte ACK_TIMEOUT = 0x12;
	public static final byte ACK_ERROR = 0x13;
	
	public static final byte CMD_UTC = 0x10;
	public static final byte CMD_SENSOR_DATA = 0x11;
	public static final byte CMD_USAGE_COUNT = 0x12;
	public static final byte CMD_UPGRADE = 0x13;
	public static final byte CMD_SENSOR_RT_VALUE = 0x15;
	public static final byte CMD_VERSION = 0x14;
	public static final byte CMD_BATTERY = 0x21;
	public static final byte CMD_FIRMWARE_VER= 0x23;
	public static final byte CMD_RESET_FLASH = 0x26;
	public static final byte CMD_TEST_MODE = 0x27;
	public static final byte CMD_UPGRADE_FLAG = 0x28;
	public static final byte CMD_FLASH_USE_COUNT = 0x29;
	
	public static final byte PACKAGE_STATE_START = 0x00;
	public static final byte PACKAGE_STATE_MID = 0x01;
	public static final byte PACKAGE_STATE_LAST = 0x02;
	
	public static final byte PACKAGE_UPGRADE_DATA_LEN = 0x10;
	
	public static final byte TEST_MODE_FUN_DEV_STATE = 0x00;
	public static final byte TEST_MODE_FUN_ADC = 0x04;
	public static final byte TEST_MODE_FUN_SLEEP = 0x07;
	
	
	public static final int SENSOR_SCAN_ERROR = 0;
	public static final int SENSOR_SCAN_FOUND = 1;
	public static final int SENSOR_SCAN_FINISHED = 2;
	
	/**
	 * These are ints, not bytes, so 0xff stays 255 here; casting it to byte would give -1.
	 */
	public static final int DIAPER_MATCH_TAG0 = 0xff;
	public static final int DIAPER_MATCH_TAG1 = 0x69;
	public static final int DIAPER_MATCH_TAG2 = 0x69;
	public static final int DIAPER_MATCH_TAG3 = 0x02;
	public static final int DIAPER_MATCH_TAG4 = 0x01;
	

	/**
	 * Activity subclasses need a public no-argument constructor so that the system can create
	 * them.
	 */
	public CMDHead() {};
	
	public void test(){
		
	}
	/**
	 * Needs an Activity that is already attached to a context, since it calls getSystemService on
	 * this instance.
	 */
	public boolean isWorked(){
	    ActivityManager myManager=(ActivityManager)this.getSystemService(ACTIVITY_SERVICE);
	    List<ActivityManager.RunningServiceInfo> runningService = myManager
	    				.getRunningServices(65535);
	    boolean isPhoneServiceRunning = false;
	    for(int i=0; i<runningService.size(); i++){
	    	String serviceName = runningService.get(i).service.getClassName();
	                // The loop stops at the first exact match on the class name; with no match,
	                // false is returned.
	                if(serviceName.equals("com.android.controlAddFunctions.PhoneService")){
	                    isPhoneServiceRunning = true;
	                    break;
	                }
	            }
	    return isPhoneServiceRunning ;     
    }
}
