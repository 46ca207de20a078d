package com.pelletia.ddbtsdk;

import android.util.Log;

import java.util.LinkedList;

public class DataListMgr {
	public static DataListMgr dataListMgr = null;
	private static EUExTestObject uexObj = null;
	/**
	 * Pause in milliseconds between packets, so at most about three callbacks per second.
	 */
	private static final int NOTIFY_PKG_RATE = 300;
	private static boolean isRun = false;
	
	private static LinkedList<DiaperData> bufList = new LinkedList<>();
	public static synchronized DataListMgr getInstance(EUExTestObject _uexObj){
		if (_uexObj!=null) {
			uexObj = _uexObj;
		}
		if (dataListMgr==null) {
			dataListMgr = new DataListMgr();
		}		
		return dataListMgr;
	}
	
	/**
	 * Starts one drain thread when none is running. isRun is cleared by the thread without this
	 * lock, so an offer arriving just as it ends may start a second thread.
	 */
	public synchronized boolean offer(DiaperData diaperData){
		boolean ret = bufList.offer(diaperData);
		if (ret) {
			if (!isRun) {				
				isRun = true;
				new UploadDataThread().start();
			}
		}
		return ret;
	}
	
	// Drains the queue, handing each packet to the plugin with a pause between them.
	class UploadDataThread extends Thread{
		@Override
		public void run() {
			DiaperData diaperData = null;
			super.run();
			diaperData = bufList.poll();
			// Stops at the first empty poll. Packets taken while uexObj is null are dropped, and
			// the pause still applies.
			while (diaperData!=null) {
				if (uexObj!=null) {			
			        Log.i("qjp", "poll " + diaperData.toString() 
			        			+ " time:" + System.currentTimeMillis() + " bufList size:" + bufList.size());
					uexObj.devRecPktCallback(
							diaperData.mac, 
							diaperData.data);
				}			
				try {
					Thread.sleep(NOTIFY_PKG_RATE);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				diaperData = bufList.poll();
			}
			isRun = false;
		}
	}
}
