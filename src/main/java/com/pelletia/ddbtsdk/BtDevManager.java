/*
 * A process-wide registry of discovered Bluetooth devices, obtained through the lazily created
 * getInstance. Scan results refresh or add entries keyed by MAC address, and then publish the
 * whole list as JSON to BtDev's callback handler. The per-device commands find an entry by MAC and
 * delegate to that BtDev. removeOfflineDevs and removeDev swap in a newly built list, while
 * cleanUnConnectDevList and release change the list in place. Only updateDevList,
 * removeOfflineDevs and removeDev are synchronized. Lookups use exact MAC matching in some methods
 * and case-insensitive matching in others.
 */
package com.pelletia.ddbtsdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

@SuppressLint({ "NewApi", "DefaultLocale" })
public class BtDevManager {

	private static BtDevManager btDevManager = null;
	// In milliseconds. A disconnected device not seen by a scan for at least 60 s counts as
	// offline.
	public final static int ONLINE_TIME = 60000;
	private List<BtDev> devs = new ArrayList<BtDev>();
	private BluetoothAdapter btAdapter = null;
	// Read by BtAsyncTask to open the bundled firmware image. It stays null until setContext is
	// called.
	private Context context = null;

	public BtDevManager(){
		devs = new ArrayList<BtDev>();
		
	}
	
	// Creates the instance on the first call and returns the same instance afterwards.
	public static BtDevManager getInstance(){
		if (btDevManager == null) {
			btDevManager = new BtDevManager();
		}
		return btDevManager;
	}
	
	// Returns the live list. After removeOfflineDevs or removeDev, a list obtained earlier is no
	// longer the one the manager uses.
	public List<BtDev> getDevs() {
		return devs;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public BluetoothAdapter getBtAdapter() {
		return btAdapter;
	}

	public void setBtAdapter(BluetoothAdapter btAdapter) {
		this.btAdapter = btAdapter;
	}
	
	/**
	 *  clean
	 */
	protected void cleanUnConnectDevList(){
		if (devs != null && devs.size() > 0) {
		int i;
		for(i=0;i<devs.size();i++){
            Log.e("qjp", "1>>>>>>>>i:"+i+"cleanUnConnectDevList item:"+devs.get(i).toString());
        }
		List<String> removeMacs = new ArrayList<String>();
		for(i=0;i<devs.size();i++){
			if (devs.get(i).getConnectState() == BtConnectState.DISCONNECT) {
			    removeMacs.add(devs.get(i).getDevMac());
				devs.get(i).release();
			}
		}
		if (removeMacs.size() != 0) {
		    for (String mac : removeMacs) {
		        for(i=0;i<devs.size();i++){
		            if(devs.get(i).getDevMac().equals(mac)){
		                devs.remove(i);
		                break;
		            }
		        }
		    }
		}
		if (devs.size() == 0) {
		    Log.e("qjp", "1>>>>>>>>devs.size()==0");
            return;
        }
		for(i=0;i<devs.size();i++){
            Log.e("qjp", "2>>>>>>>>i:"+i+"cleanUp and still Connect DevList item:"+devs.get(i).toString());
        }
		}
	}
	
	// Matches on MAC ignoring case. A known device gets its rssi, name and last-seen time
	// refreshed; an unknown one is appended. The full list is published after either case. Any
	// exception, such as a null dev, is logged and nothing is published.
	public synchronized void updateDevList(BtScanState scanState, BluetoothDevice dev, int rssi){
        long utc = System.currentTimeMillis();
	    try {
            boolean contain = false;
            for (int i=0; i<devs.size(); i++){
                if (devs.get(i).getDevMac().equalsIgnoreCase(dev.getAddress())){
                    devs.get(i).setDevRssi(rssi);
                    devs.get(i).setDevName(dev.getName());
                    devs.get(i).setOnlineTime(utc);
                    contain = true;
                    break;
                }
            }
            if(! contain){
                Log.e("qjp", "qjp>>>>>getAddress:"+dev.getAddress()+" getName:"+dev.getName()+" rssi:"+rssi);
                BtDev mDev = new BtDev(dev.getAddress(), dev.getName(), rssi, 0, utc);
                devs.add(mDev);
            }
            scanDevsResultCallback(scanState);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("qjp", "================BluetoothManager expresion and return");
        }
	    
	}
	
	/**
	 *  检测在线时间，剔除不在线的蓝牙设备
	 */
	public synchronized boolean removeOfflineDevs(){
	    boolean haveRemove = false;
	    List<BtDev>removeDevs = new ArrayList<BtDev>();
	    long utc = System.currentTimeMillis();
	    int i,j;
	    for(i=0;i<devs.size();i++){
	        if ((utc - devs.get(i).getOnlineTime()) >= ONLINE_TIME && devs.get(i).getConnectState() == BtConnectState.DISCONNECT) {
	            removeDevs.add(devs.get(i));
	            haveRemove = true;
            }
	    }
	    List<BtDev> newDevs = new ArrayList<BtDev>();
	    for(i=0;i<devs.size();i++){
	        boolean isContain = false;
	        for(j=0;j<removeDevs.size();j++){
	            if(devs.get(i).getDevMac().equalsIgnoreCase(removeDevs.get(j).getDevMac())){
	                isContain = true;
	                break;
	            }
	        }
	        if(!isContain){
	            newDevs.add(devs.get(i));
	        }
	    }
	    devs = newDevs;
	    
	    return haveRemove;
	}
	
	// Drops every entry whose MAC matches dev's, ignoring case. A null dev leaves the list as it
	// is and returns false.
	public synchronized boolean removeDev(BtDev dev){
	    boolean isRemove = false;
	    if(null != dev){
	        List<BtDev>newDevs = new ArrayList<BtDev>();
	        int i;
	        for(i=0;i<devs.size();i++){
	            if (devs.get(i).getDevMac().equalsIgnoreCase(dev.getDevMac())) {
	                isRemove = true;
	            }else{
	                newDevs.add(devs.get(i));
	            }
	        }
	        devs = newDevs;
	    }
	    return isRemove;
	}
	
	/**
	 * 蓝牙扫描结果
	 */
	 public void scanDevsResultCallback(BtScanState scanState){
	        JSONArray array = new JSONArray();
	        if (devs == null) {
	            devs = new ArrayList<BtDev>();
	        }else {
	            for (int i=0;i<devs.size();i++){
	                array.put(devs.get(i).toJsonObject());
	            }
	        }
	        Message msg = Message.obtain();
	        msg.what = BtDev.MSG_TYPE_SCAN_CB;
	        Bundle bundle = new Bundle();
	        if (devs != null && devs.size() > 0) {
	            bundle.putInt(BtDev.KEY_SCAN_STATE, scanState.getValue());
	        }else{
	            bundle.putInt(BtDev.KEY_SCAN_STATE, BtScanState.SCAN_NO_DEV.getValue());
	        }
	        bundle.putString(BtDev.KEY_DEV_LIST, array.toString());
	        msg.setData(bundle);
	        BtDev.mCallbackHandle.sendMessage(msg);
	    }
	        
	    // Connects the first entry with an exactly matching MAC. If there is none, CONNECT_TIMEOUT
	    // is reported right away with -1, so the page still gets an answer.
	    public void connectDev(String devMac){
	    	boolean isContainDev = false;
	        for(int i=0; i< devs.size(); i++){
	            if (devs.get(i).getDevMac().equals(devMac)) {
		            devs.get(i).connect();
		            isContainDev = true;
		            break;
				}
	        } 
	        if (!isContainDev) {
				EUExTestObject obj = EUExTestObject.getInstance();
				obj.connectStateCallback(devMac, BtConnectState.CONNECT_TIMEOUT, -1);
			}
	    }
	    
	    // This method and those down to disConnectDev act on the first exact MAC match only. An
	    // unknown MAC does nothing and reports nothing.
	    public void getStatus(String devMac){
	        for(int i=0; i< devs.size(); i++){
	        	if (devs.get(i).getDevMac().equals(devMac)) {
	        		devs.get(i).getStatus();
	        		break;
				}
	        }
	    }
	    
	    public void setUTCTime(String devMac){
	    	for(int i=0; i< devs.size(); i++){
	    		if (devs.get(i).getDevMac().equals(devMac)) {
	    			devs.get(i).setUTCTime();
	    			break;
	    		}
	    	}
	    }
	    
	    public void startGetData(String devMac, int startIndex, int endIndex, int rate) {	    
	    	for(int i=0; i< devs.size(); i++){
	    		if (devs.get(i).getDevMac().equals(devMac)) {
	    			devs.get(i).startGetData(startIndex, endIndex, rate);
	    			break;
	    		}
	    	}
	    }
	    
	    public void stopGetData(String devMac){
	    	for(int i=0; i< devs.size(); i++){
	    		if (devs.get(i).getDevMac().equals(devMac)) {
	    			devs.get(i).stopNotifyData();
	    			break;
	    		}
	    	}
	    }
	    
	    public void disConnectDev(String devMac){
	    	for(int i=0; i< devs.size(); i++){
	    		if (devs.get(i).getDevMac().equals(devMac)) {
	    			devs.get(i).disconnect(BtConnectState.DISCONNECT);
	    			break;
	    		}
	    	}
	    }
	    
	    // Returns true only when a matching device was found and asked to upgrade. It does not
	    // report whether the upgrade succeeds.
	    public boolean upgradeDev(String devMac, String filePath){
	    	boolean result = false;
	    	for(int i=0; i< devs.size(); i++){
	    		if (devs.get(i).getDevMac().equals(devMac)) {
	    			devs.get(i).upgrade(filePath);
	    			result = true;
	    			break;
	    		}
	    	}
	    	return result;
	    }
	    
	    public boolean getDevVersion(String devMac){
	    	boolean result = false;
	    	for(int i=0; i< devs.size(); i++){
	    		if (devs.get(i).getDevMac().equals(devMac)) {
	    			devs.get(i).getDevRtVersion();
	    			result = true;
	    			break;
	    		}
	    	}
	    	return result;
	    }
	    
	    public boolean getDiaperCount(String devMac){
	    	boolean result = false;
	    	for(int i=0; i< devs.size(); i++){
	    		if (devs.get(i).getDevMac().equals(devMac)) {
	    			devs.get(i).getUsageCount();
	    			result = true;
	    			break;
	    		}
	    	}
	    	return result;
	    }
	    
	    public boolean getSensorRtCount(String devMac){
	    	boolean result = false;
	    	for(int i=0; i< devs.size(); i++){
	    		if (devs.get(i).getDevMac().equals(devMac)) {
	    			devs.get(i).getSensorRTValue();
	    			result = true;
	    			break;
	    		}
	    	}
	    	return result;
	    }
      
	    // This method and the similar ones below match the MAC ignoring case and return the
	    // device's own result. A false caused by no match looks the same as a false from the
	    // device.
	    public boolean getBattery(String devMac){
	    	for(int i=0; i< devs.size(); i++){
	    		if (devs.get(i).getDevMac().equalsIgnoreCase(devMac)) {
	    			return devs.get(i).getBattery();
	    		}
	    	}
	    	return false;
	    }
	    
	    public boolean getFirmwareVersion(String devMac){
	    	for(int i=0; i< devs.size(); i++){
	    		if (devs.get(i).getDevMac().equalsIgnoreCase(devMac)) {
	    			return devs.get(i).getFirmwareVersion();
	    		}
	    	}
	    	return false;
	    }
	    
	    public boolean loopUpgradeFirmware(String devMac, byte[] buff){
	    	for(int i=0; i < devs.size(); i++){
	    		if (devs.get(i).getDevMac().equalsIgnoreCase(devMac)) {
	    			return devs.get(i).loopUpgradeFirmware(buff);
	    		}
	    	}
	    	return false;
	    }
	    
	    public boolean cleanDeviceData(String devMac){
	    	for(int i=0; i< devs.size(); i++){
	    		if (devs.get(i).getDevMac().equalsIgnoreCase(devMac)) {
	    			return devs.get(i).cleanDeviceData();
	    		}
	    	}
	    	return false;
	    }
	    
	    // Releases every device and empties the list. The singleton itself stays, so later scans
	    // refill the same instance.
	    public void release(){
	    	if (devs != null) {
				for(int i=0; i< devs.size(); i++){
					devs.get(i).release();
				} 
				devs.clear();
			}
	    }

		// There is no break, so every entry with a matching MAC is asked, not just the first.
		public void getFlashCount(String devMac) {
			for(int i=0; i< devs.size(); i++){
				if (devs.get(i).getDevMac().equalsIgnoreCase(devMac)) {
					devs.get(i).getFlashCount();
				}
			}
		}
		
		public boolean startTest(String devMac, int type) {
			for(int i=0; i< devs.size(); i++){
				if (devs.get(i).getDevMac().equalsIgnoreCase(devMac)) {
					return devs.get(i).startTest(type);
				}
			}
			return false;
		}
	    
}
