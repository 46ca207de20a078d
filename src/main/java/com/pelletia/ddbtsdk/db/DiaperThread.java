/*
 * Background worker that runs one analysis or diaper-state job for a single baby. The thread is
 * named after babyID, which DiaperThreadMgr uses as the job key. run picks the AnalyseData call
 * from jobType, then passes the thread itself to the DiaperInter callback. The receiver reads
 * resultJson and the EUExTestObject from it.
 */
package com.pelletia.ddbtsdk.db;

import android.content.Context;

import com.pelletia.ddbtsdk.EUExTestObject;

import org.json.JSONObject;

public class DiaperThread extends Thread{
	/**
	 * Stays 2 when the arguments carry no jobType.
	 */
	private int jobType = 2; //1 baby analyse,4 OldMan analyse,2/5 diaper state
	
	private DiaperThreadMgr.DiaperInter inter = null;
	private EUExTestObject euexObj;
	private JSONObject args = null;
	private JSONObject resultJson = null;
	private AnalyseData analyseData = null;
	
	public DiaperThread(Context context, EUExTestObject obj,JSONObject jsonObj,
			DiaperThreadMgr.DiaperInter intf){
		this.setName( jsonObj.optString("babyID") );
		jobType = jsonObj.optInt("jobType", 2);
		inter = intf;
		euexObj = obj;
		args = jsonObj;
		analyseData = AnalyseData.getInstance(context);
		resultJson = new JSONObject();
	}
	
	public EUExTestObject getEUExObject(){
		return euexObj;
	}
	
	public JSONObject getResultJson(){
		return resultJson;
	}
	
	public int getJobType(){
		return jobType;
	}
	
	@Override
	public void run(){
		super.run();
		// Any other jobType does nothing and fires no callback.
		switch( jobType ){
		case BubuHead.JOB_ANALYSE_BUBU:
		case BubuHead.JOB_ANALYSE_OLD_MAN_BUBU:
			analyseBubu();
			break;
		case BubuHead.JOB_GET_DIAPER_STATE:
		case BubuHead.JOB_GET_DIAPER_STATE_OLD_MAN:
			getDiaperState();
			break;
		}
	}
	
	/**
	 * Analysis jobs leave resultJson as the empty object created in the constructor.
	 */
	private void analyseBubu(){
		if( jobType == BubuHead.JOB_ANALYSE_BUBU ){
			analyseData.analyseBubuData(
					args.optInt("babyID"), args.optString("devMac"), args.optInt("isHourTimeoutNow") == 1,
					args.optInt("devType"), args.optInt("diaperTimestamp"), args.optInt("lastBubuID")
					);
		}else if( jobType == BubuHead.JOB_ANALYSE_OLD_MAN_BUBU ){
			analyseData.analyseOldManBubuData(
					args.optInt("babyID"), args.optString("devMac"), args.optInt("isHourTimeoutNow") == 1,
					args.optInt("devType"), args.optInt("diaperTimestamp"), args.optInt("lastBubuID")
					);
		}
		if (inter != null) 
			inter.onResultCb(DiaperThread.this);
	}
	
	private void getDiaperState(){
		BubuState bubuState = analyseData.getDeviceCurState(
				jobType,
				args.optInt("babyID"), args.optString("devMac"), args.optBoolean("isHourTimeoutNow"),
				args.optInt("devType"),args.optInt("diaperTimeStamp")
				);
		// Only state jobs replace resultJson, with the state's JSON form.
		resultJson = bubuState.toJsonObject();
		if (inter != null) 
			inter.onResultCb(DiaperThread.this);
	}
	
	@Override
	public String toString(){
		return "identify:"+this.getName()+" jobType:"+jobType+" data:"+resultJson;
	}
}
