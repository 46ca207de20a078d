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
	 * Starts one drain thread when none is running. The thread polls and clears isRun under this
	 * same lock, so every packet offered is either polled by it or starts a new thread.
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
			diaperData = poll();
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
				diaperData = poll();
			}
		}
	}

	/** The next packet; an empty queue ends the drain thread, so isRun is cleared with it. */
	private synchronized DiaperData poll(){
		DiaperData diaperData = bufList.poll();
		if (diaperData == null) {
			isRun = false;
		}
		return diaperData;
	}
}
