/*
 * Keeps at most one running DiaperThread per babyID. startJob looks for a listed thread with the
 * same name. If there is none, it creates, lists and starts a new one. Otherwise it reports the
 * request as rejected through the running thread's EUExTestObject. The shared inter callback
 * removes a finished thread under the manager's lock and reports success.
 */
package com.pelletia.ddbtsdk.db;

import android.content.Context;
import android.util.Log;

import com.pelletia.ddbtsdk.EUExTestObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class DiaperThreadMgr {
	private static DiaperThreadMgr diaperThreadMgr = null;
	
	/**
	 * Overwritten on every getInstance call, so new jobs use the most recently passed context.
	 */
	private static Context context = null;
	
	List<DiaperThread> threads = new ArrayList<DiaperThread>();
	
	public DiaperThreadMgr(){
		
	}
	
	public static DiaperThreadMgr getInstance(Context con){
		context =  con;
		if( diaperThreadMgr == null ){
			diaperThreadMgr = new DiaperThreadMgr();
		}
		return diaperThreadMgr;
	}
	
	public synchronized void startJob(EUExTestObject obj,JSONObject jsonObj){
		if( jsonObj != null){
			String tempIden = jsonObj.optString("babyID");
			DiaperThread destHandler = null;
			for( int i = 0;i < threads.size();i++ ){
				if( threads.get(i).getName().equals(tempIden) ){
					destHandler = threads.get(i);
					break;
				}
			}
			if( destHandler == null ){
				Log.i("qjp","add Job babyID:"+tempIden);
				DiaperThread diaperThread = new DiaperThread(context, obj, jsonObj, inter);
				// Listed before it starts, so a job that ends at once still finds itself to remove.
				threads.add(diaperThread);
				diaperThread.start();
			}else{ // a job for this baby is still running
				Log.i("qjp","Job is running now");
				// The rejection is sent with the already running thread, not the new request's
				// object.
				destHandler.getEUExObject().dealWithThreadCb(false, destHandler);
			}
		}
	}
	
	private DiaperInter inter = new DiaperInter(){
		@Override
		public void onResultCb(DiaperThread thread) {
			// Same lock as startJob, so the list is never changed by both at once.
			synchronized (DiaperThreadMgr.this) {
				for (Iterator<DiaperThread> iterator = threads.iterator(); iterator.hasNext();) {
				    DiaperThread mThread = iterator.next();
				    if ( mThread.getName()== thread.getName()) {
				      iterator.remove();
				      break;
				     }
				}
			}
			// Reported outside the lock, after removal, so a new job for this baby is accepted
			// from here on.
			thread.getEUExObject().dealWithThreadCb( true, thread);
		}
	};
	public interface DiaperInter{
		public void onResultCb(DiaperThread thread);
	} 
}
