/*
 * Rebuilds per-diaper summary rows in the bubu table from raw rows in originalData, and reports
 * the state of the newest diaper. analyseBubuData and analyseOldManBubuData first read the newest
 * stored bubuID and delete bubu rows from that ID on. They then reload the raw rows, filter them
 * with getRidOfUnlawData and fill in missing start times with autoCountUtcTime. Next they walk the
 * rows to build BubuDb items, splitting a diaper at each day change and counting pee and stool
 * events through _bubu_count_bubudata or its old-man variant, before _bubu_save_bubudata writes
 * everything in one transaction. getDeviceCurState reads the same tables and estimates the newest
 * diaper's last pee time. All work goes through one DatabaseMgr held by a lazily created shared
 * instance, and the public entry points are synchronized on it.
 */
package com.pelletia.ddbtsdk.db;

import android.content.Context;
import android.database.DatabaseUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Raw row types used throughout: 25 is a sensor sample with xData, bData and a time offset that is
 * added to the diaper's start utc, 31 carries a start utc, 26 a duration taken as seconds, and 32
 * a duration the code multiplies by 60.
 */
public class AnalyseData {
	/**
	 * Set once in the constructor; every query, delete, insert and transaction in this class goes
	 * through it.
	 */
	private DatabaseMgr databaseMgr = null;
	/**
	 * Shared instance handed out by getInstance; once it exists, the Context passed by later
	 * callers is not used.
	 */
	private static AnalyseData analyseData = null;

	public AnalyseData(Context context) {
		Log.i("qjp", "AnalyseData=====");
		this.databaseMgr = DatabaseMgr.getInstance(context,
				DbHelper.databaseName, DbHelper.databaseVersion);
		Log.i("qjp", "AnalyseData=====databaseMgr:" + this.databaseMgr);
	}

	/**
	 * Synchronized on the class, so two threads calling at once cannot both see null and build two
	 * instances; only the first caller's Context reaches the constructor.
	 */
	public synchronized static AnalyseData getInstance(Context context) {
		if (analyseData == null) {
			analyseData = new AnalyseData(context);
		}

		return analyseData;
	}

	/**
	 * The state comes from getLastBubuState. The pee time is looked up only when that state has a
	 * nonzero bubuID. getLastPeetime returns -1 when it finds no wet sample or cannot read the
	 * data, and that value is stored as it is.
	 */
	public synchronized BubuState getDeviceCurState(int type, int babyID,
			String devID, boolean isUTCstamp, int devType,int timeout) {
		BubuState bubuState = this.getLastBubuState(type, babyID, devID);
		if (bubuState.getBubuID() != 0) {
			long lastPeetimeT = this.getLastPeetime(babyID,
					bubuState.getBubuID(), devID, isUTCstamp,devType,timeout);
			bubuState.setPeeUTC(lastPeetimeT);
		}

		return bubuState;
	}

	/**
	 * Runs two queries. The newest bubu row (highest _id) gives the current bubuID, which defaults
	 * to 1 when there is no row or the result is not valid JSON. Then every bubu row with that
	 * bubuID is summed, because a diaper that spans midnight is stored as one row per day; for
	 * example, rows with pee counts 2 and 1 give peeCount 3. querySuccess is set only when the
	 * second query returns rows, and if its result fails to parse, the catch leaves the state
	 * fields unset.
	 */
	private BubuState getLastBubuState(int type, int babyID, String devID) {
		// To get last bubuID:
		int bubuID = 1;
		BubuState bubuState = new BubuState();
		String priSql = "SELECT * FROM bubu WHERE babyID=" + babyID
				+ " and devID =" + sqlString(devID) + " ORDER BY _id DESC LIMIT 1";
		String ret = this.databaseMgr.selectSql(priSql);
		try {
			JSONArray jsonList = new JSONArray(ret);
			if (jsonList.length() > 0) {

				JSONObject jsonObject = (JSONObject) jsonList.opt(0);
				// optInt with default 1 covers a row that lacks a bubuID field.
				bubuID = jsonObject.optInt("bubuID", 1);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Reads all per-day rows of the chosen diaper in _id order.
		String sql = "SELECT * FROM bubu WHERE babyID=" + babyID
				+ " and devID =" + sqlString(devID) + " and bubuID = " + bubuID
				+ " ORDER BY _id ";
		Log.i("qjp", " @@getLastBubuState:" + sql);
		ret = this.databaseMgr.selectSql(sql);
		Log.i("qjp", " @@getLastBubuState result:" + ret);
		try {
			JSONArray jsonList = new JSONArray(ret);
			int shitCount = 0;
			int peeCount = 0;

			if (jsonList.length() > 0) {
				for (int i = 0; i < jsonList.length(); ++i) {
					JSONObject jsonObject = (JSONObject) jsonList.opt(i);
					BubuDb bubuDb = BubuDb.str2Obj(type,
							jsonObject.toString());

					shitCount += bubuDb.getShitCount();
					peeCount += bubuDb.getXxCount();
				}

				bubuState.setQuerySuccess(true);
			}

			// These are set even when no rows matched, so an empty result still reports the bubuID
			// and zero counts, with querySuccess not set to true.
			bubuState.setBubuID(bubuID);
			bubuState.setBabyID(babyID);
			bubuState.setDevMac(devID);
			bubuState.setPeeCount(peeCount);
			bubuState.setShitCount(shitCount);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bubuState;
	}

	/**
	 * Returns the absolute time in seconds of the most recent pee detected in one diaper, or -1
	 * when the diaper has no wet sample, no raw rows, or unreadable JSON. Raw rows are filtered,
	 * then scanned in _id order: type 31 gives the start utc, type 25 samples are collected, and
	 * the first wet sample (bData not -1 and below SENSOR_DEF_VAL) anchors the search, while type
	 * 32 gives an elapsed time in minutes. Further pees are then found by stepping forward from
	 * the anchor, with at most peeCount of them counted.
	 */
	private long getLastPeetime(int babyID, int bubuID, String devID,
			boolean isUTCstamp, int devType,int timeout) {
		long reTime = -1;
		// Start utc of the diaper in seconds. It stays 0 when no type-31 row is seen, which the
		// new-hardware branch treats as unknown and derives from the current time.
		long mSTimeStamp = 0;
		// Offset of the latest sample. It serves as a lower bound on the elapsed time, so the
		// search window covers every collected sample.
		int oldTimeStamp = 0;
		Log.i("qjp", "alarm bubu_data_get_peetime isHourTimeoutNow:" + isUTCstamp
				+ " devType:" + devType);
		// All raw rows of this one diaper in insertion order; the time scans below rely on that
		// order.
		String sql = "select * from originalData WHERE babyID = " + babyID
				+ " and bubuID = " + bubuID + " and devID = " + sqlString(devID)
				+ " order by _id";
		Log.i("qjp", "bubu_data_get_peetime sql:" + sql);
		String ret = this.databaseMgr.selectSql(sql);
		Log.i("qjp", "bubu_data_get_peetime result:" + ret);
		try {
			JSONArray jsonList = new JSONArray(ret);
			boolean needHaveOneDataPee = false;
			long peeStartTime = 0;
			long  tmpTime = 0;
			long markPeeTime = -1;
			boolean firstPeeData = true;
			int curPeeCount = 0;
			// Cap on the pees counted for this diaper; both stepping loops break once curPeeCount
			// reaches it.
			int peeCount = 5;
			// peeTimes and bData are parallel lists, so index i in one matches index i in the
			// other. They are loaded into bubuDb so that isPeeBeforeTime, isPeeAtTime and
			// nextDataTimestamp can search them.
			List<Integer> peeTimes = new ArrayList<Integer>();
			List<Integer> bData = new ArrayList<Integer>();
			BubuDb bubuDb = new BubuDb();
            int  curDurationTime = 0;
			if (jsonList.length() > 0) {
				// transJsonObj2Orig drops rows it cannot convert. The filter that follows keeps
				// every non-sample row but only those samples whose sensor values pass its range
				// tests.
				List<OriginalDb> dataList = this.transJsonObj2Orig(jsonList);
				//清除不正确数据
				dataList = this.getRidOfUnlawData(dataList);
				
				for (int i = 0; i < dataList.size(); ++i) {
					
					// A type-31 row seen later replaces the start utc, while tmpTime keeps
					// whichever value was current when the first wet sample appeared.
					if (dataList.get(i).getType() == 31) {
						mSTimeStamp = dataList.get(i).getUtc();
					} else if (dataList.get(i).getType() == 25) {
						oldTimeStamp = dataList.get(i).getTime();
						peeTimes.add(dataList.get(i).getTime());
						bData.add(dataList.get(i).getbData());
						// Only the first wet sample enters this block, because firstPeeData is
						// cleared inside it. It sets the anchor time, the last-pee offset and the
						// flag that makes the method return a time instead of -1.
						if (dataList.get(i).getbData() != -1
								&& dataList.get(i).getbData() < BubuHead.SENSOR_DEF_VAL
								&& firstPeeData) {
							
							if(curPeeCount >= peeCount)
							{
								break;
							}
							
							curPeeCount++;
							needHaveOneDataPee = true;
							markPeeTime = dataList.get(i).getTime();
							tmpTime = mSTimeStamp;
							peeStartTime = dataList.get(i).getTime();
							firstPeeData = false;
						}
					}
					else if(dataList.get(i).getType() == 32)
					{
						// Type 32 holds minutes, so multiplying by 60 gives seconds; for example,
						// 90 becomes 5400.
						curDurationTime = dataList.get(i).getTime() * 60;
					}
				}

				bubuDb.setTime(peeTimes);
				bubuDb.setbDataList(bData);

				// For new hardware, the search window is the elapsed wear time. For old hardware
				// (the else branch), the search runs to a fixed margin after the last sample.
				if(devType != BubuHead.DEV_TYPE_OLD_HW)
				{
					
					if (markPeeTime != -1) {
						
						long nowT = System.currentTimeMillis()/1000;
						long durationTime=0;
						Log.i("qjp","521 pee time markPeeTime0:"+markPeeTime);
						// The anchor itself is already counted, so the search begins one interval
						// later.
						markPeeTime += BubuHead.PEE_TIME_INTERVAL;
						Log.i("qjp","521 pee time markPeeTime1:"+markPeeTime);
						// A timeout of -1 means the caller gave no elapsed time. In that case the
						// stored start utc is used when there is one; otherwise the larger of the
						// type-32 time and the last sample offset is taken, and the start is
						// back-computed from now. For example, with no utc row, a type-32 time of
						// 1800 and a last sample at 2000, durationTime is 2000 and the start is
						// now minus 2000.
						if(timeout == -1)
						{
							if(mSTimeStamp == 0)
							{
							if(curDurationTime  <= oldTimeStamp)
							{
								curDurationTime =oldTimeStamp;
								}
							durationTime =curDurationTime;	
							mSTimeStamp = nowT - durationTime;
								
							Log.i("qjp","521 pee time totalTimestamp0:"+durationTime);
							}
							else
							{
							// Elapsed seconds since the start utc plus one minute of slack; for
							// example, a start of 1000 and a current time of 5000 give 4060.
							durationTime = nowT - mSTimeStamp + 60;
							Log.i("qjp","521 pee time totalTimestamp1:"+durationTime);
							}
						}
						else
						{
							// A caller-supplied elapsed time is raised to the last sample offset
							// when it is smaller, then the start utc is back-computed from now.
							if(timeout  <= oldTimeStamp)
							{
								timeout =oldTimeStamp;
								}
							durationTime = timeout;	
							mSTimeStamp = nowT - durationTime;
						}
							
							
						// Each step either counts a pee at markPeeTime and moves one interval on,
						// or jumps to the next sample after markPeeTime. nextDataTimestamp returns
						// a value beyond durationTime when no later sample is left, which ends the
						// loop.
						while (durationTime >= markPeeTime) {
							if (this.isPeeBeforeTime(markPeeTime, bubuDb)) {
								Log.i("qjp","521 pee time ");
								if(curPeeCount >= peeCount)
								{
									break;
								}								
								peeStartTime = markPeeTime;
								curPeeCount++;
								markPeeTime += BubuHead.PEE_TIME_INTERVAL;
								Log.i("qjp","521 pee time:"+peeStartTime+" curPeeCount:"+curPeeCount);
							} else {
								markPeeTime = nextDataTimestamp(
										markPeeTime, bubuDb, durationTime);
							}
						}
						Log.i("qjp","521 lastpeetime1 time:"+peeStartTime+" utcTime:"+mSTimeStamp+" curPeeCount:"+curPeeCount);
						// peeStartTime is an offset from the start, so adding it to the start utc
						// gives the absolute time of the last pee found.
						mSTimeStamp += peeStartTime;
						Log.i("qjp","521 lastpeetime2 time:"+peeStartTime+" utcTime:"+mSTimeStamp+" curPeeCount:"+curPeeCount);
						
					}
					
					
					// needHaveOneDataPee is set exactly when markPeeTime was anchored, so -1 here
					// means the diaper had no wet sample.
					if (needHaveOneDataPee) {
						return  mSTimeStamp ;
					} else {
						return -1;
					}
					
					
					
				}
				else
				{
				
				// isPlugHour tells isPeeAtTime whether the mark sits on an interval step, where
				// samples within 60 s on either side count, or on a one-minute step, where only
				// the sample before counts.
				boolean isPlugHour = true;
				if (markPeeTime != -1) {
					markPeeTime += BubuHead.PEE_TIME_INTERVAL;
					
					int durationTimeEnd = 0;
					// Margin past the last sample that the search may reach: 600 s when isUTCstamp
					// is set, 120 s otherwise.
					if (isUTCstamp) {
						durationTimeEnd = 10 * 60;
					} else {
						durationTimeEnd = 2 * 60;
					}
					
					// The loop bound is the last sample offset plus the margin, and
					// bubuDb.getTime() is non-empty here because the anchor came from a sample. A
					// miss advances the mark by 60 s, so the search walks minute by minute between
					// hits.
					while (bubuDb.getTime().get(bubuDb.getTime().size() - 1) + durationTimeEnd >= markPeeTime) {
						if (this.isPeeAtTime(markPeeTime, bubuDb, isPlugHour,
								durationTimeEnd) ) {
							if(curPeeCount >= peeCount)
							{
								break;
							}								
							peeStartTime = markPeeTime;
							curPeeCount++;
							markPeeTime += BubuHead.PEE_TIME_INTERVAL;
							isPlugHour = true;
						} else {
							markPeeTime += 60;
							isPlugHour = false;
						}
					}
				}

				// tmpTime is the start utc in effect at the first wet sample. When it was 0, the
				// final start utc is used instead, and the offset of the last pee is added to it.
				if (needHaveOneDataPee) {
					if(tmpTime == 0)
					{
						tmpTime = mSTimeStamp;
					}
					return tmpTime + peeStartTime;
				} else {
					return -1;
				}
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
			reTime = -1;
		}

		// Reached only when the raw query returned an empty array or parsing failed.
		return reTime;
	}

	/**
	 * Recomputes the bubu rows for one baby and device, starting from the newest stored diaper.
	 * That diaper's rows, and any later ones, are deleted and rebuilt from originalData, so
	 * earlier summaries are left alone. The method returns early without writing when a query
	 * yields null, JSON fails to parse, the delete fails or no raw rows survive the filter.
	 * timeout is the elapsed time of the current diaper or -1, and lastBubuID is only logged.
	 */
	public synchronized void analyseBubuData(int babyID, String devID,
			boolean isUTCstamp, int devType  ,int timeout,int lastBubuID) {
		Log.i("qjp", "analyseBubuData babyID:" + babyID + " mac:" + devID
				+ " isHourTimeoutNow:" + isUTCstamp + " devType:" + devType+" diaperTimestamp:" + timeout
				+ " lastBubuID:" + lastBubuID);
		String sql = "SELECT * FROM bubu WHERE babyID=" + babyID
				+ " and devID =" + sqlString(devID) + " ORDER BY _id DESC LIMIT 1";

		Log.i("qjp", "bubu_data_analysis sql:" + sql);
		String ret = this.databaseMgr.selectSql(sql);
		Log.i("qjp", "@@@1ret:" + ret);
		if (ret == null) {
			return;
		}

		Log.i("qjp", "@@@2ret:" + ret);
		JSONArray jsonList = null;
		try {
			jsonList = new JSONArray(ret);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.i("qjp", "jsonarray error");
			return;
		}

		// These defaults apply when the bubu table has no row for this baby and device, so the
		// rebuild starts from diaper 1.
		int bubuID = 1;
		boolean bubuIsExist = false;
		boolean needUpdate = false;
		boolean startOri = false;
		int yyyy = -1;
		int mth = -1;
		int dd = -1;
		int peeCount = 0;
		int stoolCount = 0;
		BubuDate d = new BubuDate();
		// Remembers which diaper was newest in the bubu table; together with lastOriBubuID, it
		// picks out the diaper handled specially in the type-32 case below.
		int insertBubuID = 1;
		if (jsonList.length() > 0) {
			bubuIsExist = true;
			JSONObject jsonObject = (JSONObject) jsonList.opt(0);
			// optInt without a default yields 0 when the field is missing.
			bubuID = jsonObject.optInt("bubuID");

			insertBubuID = bubuID;
		}

		Log.i("qjp", "bubu_data_analysis last bubuID:" + bubuID);


		// Deleting from this bubuID on clears the rows about to be rebuilt; if the delete fails,
		// the method stops before any insert.
		if (bubuIsExist) {
			// 开始从原始数据进行分析入库
			sql = "DELETE FROM bubu WHERE babyID=" + babyID + " and devID ="
					+ sqlString(devID) + " and bubuID >= " + bubuID;
		} else {
			sql = "DELETE FROM bubu WHERE babyID=" + babyID + " and devID ="
					+ sqlString(devID) + " and bubuID >= " + 1;

		}
		if (this.databaseMgr.executeSql(sql)) {
			// 删除bubu记录成功
		} else {
			// 删除bubu记录失败
            Log.i("qjp", "=====DELETE last bubu opFailed");
			return;
		}

		// Uses the same lower bound as the delete, so the rebuilt diapers are read back in _id
		// order.
		sql = "SELECT * FROM originalData WHERE babyID=" + babyID
				+ " and devID = " + sqlString(devID) + " and bubuID >= " + bubuID
				+ " ORDER BY _id";
		Log.i("qjp", "bubu_data_analysis ori data sql:" + sql);
		ret = this.databaseMgr.selectSql(sql);

		if (ret == null) {
			
            Log.i("qjp", "===== select org ");
			return;
		}

		JSONArray jsonList1 = null;
		try {
			jsonList1 = new JSONArray(ret);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.i("qjp", "json array error:" + ret);
			return;
		}

		Log.i("qjp", "bubu_data_analysis ori data:" + ret);
		if (jsonList1.length() <= 0) {
			// no original data got
			Log.i("qjp", "bubu_data_analysis no ori data get");
			return;
		}

		// Entries the converter cannot turn into an OriginalDb are skipped here.
		List<OriginalDb> dataList = this.transJsonObj2Orig(jsonList1);

		for (int i = 0; i < dataList.size(); ++i) {
			Log.i("qjp",
					"@@@3bubu_data_analysis jsonList item:"
							+ dataList.get(i).toString());
		}
        //清除不正确的数据
		dataList = this.getRidOfUnlawData(dataList);
		if (dataList.size() <= 0) {
			// the filter removed every row: no original data left
			return;
		}
		// Read before autoCountUtcTime, which may insert synthesized utc rows; these carry the
		// same bubuID, so the value is unchanged.
		int lastOriBubuID = dataList.get(dataList.size() - 1).getBubuID();
		// data need autocount utc
		dataList = this.autoCountUtcTime(dataList  , timeout);

		// bubuDbList collects one BubuDb per diaper per calendar day, and item is the one being
		// filled. peeCount and stoolCount hold the events already given to earlier day pieces of
		// the same diaper, so later pieces report only new ones.
		List<BubuDb> bubuDbList = new ArrayList<BubuDb>();
		BubuDb item = null;
		int bubuCount = 0;

		for (int i = 0; i < dataList.size(); ++i) {

			// A first row with bubuID 0 sets startOri, which stops the first branch below from
			// creating the item.
			if (i == 0) {
				if (dataList.get(i).getBubuID() == 0) {

					startOri = true;
					// no need create bubudb
				}
			}

			// Both branches create the first item from row 0 and adopt its bubuID. For later rows
			// neither branch does anything, and the diaper change is handled by the check that
			// follows.
			if (dataList.get(i).getBubuID() != bubuID) {
				if (!startOri) {

					if (i == 0) {
						// new bubu data
						item = this.createBubuDb(dataList.get(i).getBubuID(),
								dataList.get(i).getBabyID(), devID);

						bubuID = dataList.get(i).getBubuID();
						if (needUpdate) {
							// need update
							item.setUpdate(true);
						}
					}
				}
			} else {

				if (i == 0) {
					// new bubu data
					item = this.createBubuDb(dataList.get(i).getBubuID(),
							dataList.get(i).getBabyID(), devID);

					bubuID = dataList.get(i).getBubuID();

					if (needUpdate) {
						// need update
						item.setUpdate(true);
					}

				}
			}
			// The row belongs to a new diaper, so the current item is closed with its counts minus
			// what earlier day pieces already took. The per-diaper counters and day are then reset
			// and a fresh item is started.
			if (bubuID != dataList.get(i).getBubuID()) {

				// count peecount & stoolcount
				item.setShitCount(this._bubu_count_bubudata(BubuHead.BUBU_DATA_SHITTYPE, item,
						isUTCstamp, devType,timeout,   false));
				item.setShitCount(item.getShitCount() - stoolCount);
				item.setXxCount(this._bubu_count_bubudata(BubuHead.BUBU_DATA_PEETYPE, item,
						isUTCstamp, devType,timeout ,  false));
				item.setXxCount(item.getXxCount() - peeCount);
				bubuDbList.add(item);
				bubuCount++;
				peeCount = 0;
				stoolCount = 0;
				yyyy = -1;
				mth = -1;
				dd = -1;
				item = this.createBubuDb(dataList.get(i).getBubuID(), dataList
						.get(i).getBabyID(), devID);
				bubuID = dataList.get(i).getBubuID();

			}

			OriginalDb ori = dataList.get(i);
			
			switch (ori.getType()) {
			// For a type-25 sample with a known start time, the sample's calendar day is the start
			// utc plus its offset. A sample on the same day is appended, the first sample records
			// the day, and a sample on a new day falls through to split the item. Without a start
			// time, the sample is simply appended.
			case 25:
				if (item.getStartTime() != 0) {
					BubuUtilTool.utcToDate(item.getStartTime()
							+ dataList.get(i).getTime(), d);
					if (yyyy != -1 && mth != -1 && dd != -1) {
						// not first time find date
						if (yyyy != d.getYyyy() || mth != d.getMth()
								|| dd != d.getDd()) {
						} else {
							item.getbDataList().add(
									dataList.get(i).getbData());
							item.getxDataList().add(
									dataList.get(i).getxData());
							item.getTime().add(dataList.get(i).getTime());
							break;
						}
					} else {
						// first time find date
						yyyy = d.getYyyy();
						mth = d.getMth();
						dd = d.getDd();

						item.setYyyy(d.getYyyy());
						item.setMth(d.getMth());
						item.setWth(d.getWth());
						item.setDd(d.getDd());
						item.getbDataList().add(dataList.get(i).getbData());
						item.getxDataList().add(dataList.get(i).getxData());
						item.getTime().add(dataList.get(i).getTime());
						break;
					}
					// On a day change, the current piece is closed at midnight by repeating its
					// last sample at the end of that day; for example, a last sample at 23:59:00
					// gets a copy 60 s later.
					if (item.getbDataList().size() > 0) {
						item.getbDataList().add(
								item.getbDataList().get(
										item.getbDataList().size() - 1));
						item.getxDataList().add(
								item.getxDataList().get(
										item.getxDataList().size() - 1));
						item.getTime().add(
								getCurDayRestOfTime(item.getStartTime()
										+ item.getTime().get(
												item.getTime().size() - 1))
										+ item.getTime().get(
												item.getTime().size() - 1));
					}

					// Counts run over the cumulative samples, so subtracting stoolCount and
					// peeCount leaves this piece's share; for example, 2 pees counted on day one
					// and 3 over both days give 1 for day two.
					item.setShitCount(this._bubu_count_bubudata(BubuHead.BUBU_DATA_SHITTYPE, item,
							isUTCstamp, devType,timeout,   false));
					item.setShitCount(item.getShitCount() - stoolCount);

					stoolCount += item.getShitCount();
					item.setXxCount(this._bubu_count_bubudata(BubuHead.BUBU_DATA_PEETYPE, item,
							isUTCstamp, devType,timeout ,  false));
					item.setXxCount(item.getXxCount() - peeCount);

					peeCount += item.getXxCount();

					Log.i("qjp", "~~~ bubuList[j].xxCount :"
							+ item.getXxCount());

					bubuDbList.add(item);
					bubuCount++;
					// new bubu data
					item = this.createBubuDb(dataList.get(i).getBubuID(),
							dataList.get(i).getBabyID(), devID);
					// The next piece keeps the same bubuID and start time and begins with copies
					// of all samples so far, so later counts see the whole diaper. copyList keeps
					// the closed piece's lists from changing when the new piece appends.
					item.setStartTime(bubuDbList.get(bubuDbList.size() - 1)
							.getStartTime());
					bubuID = dataList.get(i).getBubuID();

					item.setbDataList(this.copyList(bubuDbList.get(
							bubuDbList.size() - 1).getbDataList()));
					item.setxDataList(this.copyList(bubuDbList.get(
							bubuDbList.size() - 1).getxDataList()));
					item.setTime(this.copyList(bubuDbList
							.get(bubuDbList.size() - 1).getTime()));

					item.getbDataList().add(dataList.get(i).getbData());
					item.getxDataList().add(dataList.get(i).getxData());
					item.getTime().add(dataList.get(i).getTime());

					BubuUtilTool
							.utcToDate(item.getStartTime()
									+ dataList.get(i).getTime(), d);

					yyyy = d.getYyyy();
					mth = d.getMth();
					dd = d.getDd();

					item.setYyyy(d.getYyyy());
					item.setMth(d.getMth());
					item.setWth(d.getWth());
					item.setDd(d.getDd());
				} else {
					// no bubu start
					item.getbDataList().add(dataList.get(i).getbData());
					item.getxDataList().add(dataList.get(i).getxData());
					item.getTime().add(dataList.get(i).getTime());
				}
				break;
			// Type 31 carries a start utc. The first one sets the item's start and writes its date
			// straight into the item. One whose date differs from the tracked day splits the item
			// as a sample does, with the new piece starting at this utc, and one on the same day
			// is ignored.
			case 31:
				long mStartTime = dataList.get(i).getUtc();
				
				//获取一个新的尿布
				BubuUtilTool.utcToDate(mStartTime
						+ dataList.get(i).getTime(), d);
				
				if (yyyy != -1 && mth != -1 && dd != -1) {
					// not first time find date
					if (yyyy != d.getYyyy() || mth != d.getMth()
							|| dd != d.getDd()) {
						if (item.getbDataList().size() > 0) {
							item.getbDataList().add(
									item.getbDataList().get(
											item.getbDataList().size() - 1));
							item.getxDataList().add(
									item.getxDataList().get(
											item.getxDataList().size() - 1));
							item.getTime().add(
									getCurDayRestOfTime(item.getStartTime()
											+ item.getTime().get(
													item.getTime().size() - 1))
											+ item.getTime().get(
													item.getTime().size() - 1));
						}

						item.setShitCount(this._bubu_count_bubudata(BubuHead.BUBU_DATA_SHITTYPE, item,
								isUTCstamp, devType,timeout ,  false));
						item.setShitCount(item.getShitCount() - stoolCount);

						stoolCount += item.getShitCount();
						item.setXxCount(this._bubu_count_bubudata(BubuHead.BUBU_DATA_PEETYPE, item,
								isUTCstamp, devType,timeout ,  false));
						item.setXxCount(item.getXxCount() - peeCount);

						peeCount += item.getXxCount();

						Log.i("qjp", "~~~ bubuList[j].xxCount :"
								+ item.getXxCount());

						bubuDbList.add(item);
						bubuCount++;
						// new bubu data
						item = this.createBubuDb(dataList.get(i).getBubuID(),
								dataList.get(i).getBabyID(), devID);
						item.setStartTime(dataList.get(i).getUtc());
						bubuID = dataList.get(i).getBubuID();

						item.setbDataList(this.copyList(bubuDbList.get(
								bubuDbList.size() - 1).getbDataList()));
						item.setxDataList(this.copyList(bubuDbList.get(
								bubuDbList.size() - 1).getxDataList()));
						item.setTime(this.copyList(bubuDbList
								.get(bubuDbList.size() - 1).getTime()));

						BubuUtilTool.utcToDate(item.getStartTime()
								+ dataList.get(i).getTime(), d);

						yyyy = d.getYyyy();
						mth = d.getMth();
						dd = d.getDd();

						item.setYyyy(d.getYyyy());
						item.setMth(d.getMth());
						item.setWth(d.getWth());
						item.setDd(d.getDd());

						Log.i("qjp", "~~~ bubuList[j].xxCount :"
								+ item.getXxCount());

					} else {
						// same date
					}
				} else {
					// first time find date
					item.setStartTime(dataList.get(i).getUtc());
					BubuUtilTool.utcToDate(item.getStartTime()
							+ dataList.get(i).getTime(), item);

					yyyy = item.getYyyy();
					mth = item.getMth();
					dd = item.getDd();
				}
				break;
			// A type-26 duration is taken as seconds exactly as stored.
			case 26:
				// duration sentence
				item.setDuration(dataList.get(i).getTime());
				break;
			// Type-32 minutes become seconds, except for the diaper that is both last in the raw
			// data and the one that was newest in bubu. That diaper's duration stays as any
			// type-26 row set it, so with no such row its final pee count falls back to timeout.
			case 32:
                if(lastOriBubuID == item.getBubuID() && insertBubuID == item.getBubuID() )
                {
                	
                }
                else
                {
                	item.setDuration( dataList.get(i).getTime() * 60);
                	}
				break;
			default:
				break;
			}

		}

		// The last item is closed with lastBubu set to true, which lets the new-hardware pee count
		// use timeout when the item has no duration.
		item.setShitCount(this._bubu_count_bubudata(BubuHead.BUBU_DATA_SHITTYPE, item, isUTCstamp,
				devType,timeout , true));
		item.setShitCount(item.getShitCount() - stoolCount);
		item.setXxCount(this._bubu_count_bubudata(BubuHead.BUBU_DATA_PEETYPE, item, isUTCstamp,
				devType,timeout ,  true));
		item.setXxCount(item.getXxCount() - peeCount);

		bubuDbList.add(item);
		
		for(BubuDb one:bubuDbList){
			Log.i("qjp", "@@@@bubuDb:"+ one.toString());
		}
		
		
		// All items are written in one transaction by _bubu_save_bubudata, which first back-fills
		// missing start times.
		boolean insertRet = _bubu_save_bubudata(BubuHead.JOB_ANALYSE_BUBU, bubuDbList);
		Log.i("qjp", "insertRet:"+insertRet);
	}
	
	
	/**
	 * Performs the same rebuild as analyseBubuData, but counting goes through
	 * _bubu_count_bubudata_oldMan. Each piece therefore also gets the offsets of its pee and stool
	 * events, and the rows are saved with the peeTimeList and shitTimeList columns.
	 */
	public synchronized void analyseOldManBubuData(int babyID, String devID,
			boolean isUTCstamp, int devType  ,int timeout,int lastBubuID) {
		Log.i("qjp", "analyseBubuData babyID:" + babyID + " mac:" + devID
				+ " isHourTimeoutNow:" + isUTCstamp + " devType:" + devType+" diaperTimestamp:" + timeout
				+ " lastBubuID:" + lastBubuID);
		String sql = "SELECT * FROM bubu WHERE babyID=" + babyID
				+ " and devID =" + sqlString(devID) + " ORDER BY _id DESC LIMIT 1";

		Log.i("qjp", "bubu_data_analysis sql:" + sql);
		String ret = this.databaseMgr.selectSql(sql);
		Log.i("qjp", "@@@1ret:" + ret);
		if (ret == null) {
			return;
		}

		Log.i("qjp", "@@@2ret:" + ret);
		JSONArray jsonList = null;
		try {
			jsonList = new JSONArray(ret);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.i("qjp", "jsonarray error");
			return;
		}

		int bubuID = 1;
		boolean bubuIsExist = false;
		boolean needUpdate = false;
		boolean startOri = false;
		int yyyy = -1;
		int mth = -1;
		int dd = -1;
		int peeCount = 0;
		int stoolCount = 0;
		BubuDate d = new BubuDate();
		int insertBubuID = 1;
		if (jsonList.length() > 0) {
			bubuIsExist = true;
			JSONObject jsonObject = (JSONObject) jsonList.opt(0);
			bubuID = jsonObject.optInt("bubuID");

			insertBubuID = bubuID;
		}

		Log.i("qjp", "bubu_data_analysis last bubuID:" + bubuID);


		if (bubuIsExist) {
			// 开始从原始数据进行分析入库
			sql = "DELETE FROM bubu WHERE babyID=" + babyID + " and devID ="
					+ sqlString(devID) + " and bubuID >= " + bubuID;
		} else {
			sql = "DELETE FROM bubu WHERE babyID=" + babyID + " and devID ="
					+ sqlString(devID) + " and bubuID >= " + 1;

		}
		if (this.databaseMgr.executeSql(sql)) {
			// 删除bubu记录成功
		} else {
			// 删除bubu记录失败
            Log.i("qjp", "=====DELETE last bubu opFailed");
			return;
		}

		sql = "SELECT * FROM originalData WHERE babyID=" + babyID
				+ " and devID = " + sqlString(devID) + " and bubuID >= " + bubuID
				+ " ORDER BY _id";
		Log.i("qjp", "bubu_data_analysis ori data sql:" + sql);
		ret = this.databaseMgr.selectSql(sql);

		if (ret == null) {
			
            Log.i("qjp", "===== select org ");
			return;
		}

		JSONArray jsonList1 = null;
		try {
			jsonList1 = new JSONArray(ret);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.i("qjp", "json array error:" + ret);
			return;
		}

		Log.i("qjp", "bubu_data_analysis ori data:" + ret);
		if (jsonList1.length() <= 0) {
			// no original data got
			Log.i("qjp", "bubu_data_analysis no ori data get");
			return;
		}

		List<OriginalDb> dataList = this.transJsonObj2Orig(jsonList1);

		for (int i = 0; i < dataList.size(); ++i) {
			Log.i("qjp",
					"@@@3bubu_data_analysis jsonList item:"
							+ dataList.get(i).toString());
		}
        //清除不正确的数据
		dataList = this.getRidOfUnlawData(dataList);
		if (dataList.size() <= 0) {
			// the filter removed every row: no original data left
			return;
		}
		// Records the last diaper in the filtered data; it is compared against the item in the
		// type-32 case below.
		int lastOriBubuID = dataList.get(dataList.size() - 1).getBubuID();
		// data need autocount utc
		dataList = this.autoCountUtcTime(dataList  , timeout);

		List<BubuDb> bubuDbList = new ArrayList<BubuDb>();
		BubuDb item = null;
		int bubuCount = 0;

		for (int i = 0; i < dataList.size(); ++i) {

			if (i == 0) {
				if (dataList.get(i).getBubuID() == 0) {

					startOri = true;
					// no need create bubudb
				}
			}

			if (dataList.get(i).getBubuID() != bubuID) {
				if (!startOri) {

					if (i == 0) {
						// new bubu data
						item = this.createBubuDb(dataList.get(i).getBubuID(),
								dataList.get(i).getBabyID(), devID);

						bubuID = dataList.get(i).getBubuID();
						if (needUpdate) {
							// need update
							item.setUpdate(true);
						}
					}
				}
			} else {

				if (i == 0) {
					// new bubu data
					item = this.createBubuDb(dataList.get(i).getBubuID(),
							dataList.get(i).getBabyID(), devID);

					bubuID = dataList.get(i).getBubuID();

					if (needUpdate) {
						// need update
						item.setUpdate(true);
					}

				}
			}
			// A piece's event times are the slice of the cumulative list after those already given
			// to earlier pieces. With peeCount 2 and info.count 3, subList(2, 3) holds the one new
			// pee, and a zero count gets an empty list instead.
			if (bubuID != dataList.get(i).getBubuID()) {

				// count peecount & stoolcount
				OldManBubuInfo info = this._bubu_count_bubudata_oldMan(BubuHead.BUBU_DATA_SHITTYPE, item,
						isUTCstamp, devType,timeout,   false);
				item.setShitCount(info.count  - stoolCount);
				if(item.getShitCount() > 0){
					item.setShitTimeList(info.timeList.subList(stoolCount, info.count));
				}else{
					item.setShitTimeList(new ArrayList<Long>());
				}
				
				info = this._bubu_count_bubudata_oldMan(BubuHead.BUBU_DATA_PEETYPE, item,
					isUTCstamp, devType,timeout ,  false);
                item.setXxCount(info.count  - peeCount );
                if(item.getXxCount() >0){
                	item.setPeeTimeList(info.timeList.subList(peeCount, info.count));
                }else{
                	item.setPeeTimeList(new ArrayList<Long>());
                }
				
				bubuDbList.add(item);
				bubuCount++;
				peeCount = 0;
				stoolCount = 0;
				yyyy = -1;
				mth = -1;
				dd = -1;
				item = this.createBubuDb(dataList.get(i).getBubuID(), dataList
						.get(i).getBabyID(), devID);
				bubuID = dataList.get(i).getBubuID();

			}

			OriginalDb ori = dataList.get(i);
			
			switch (ori.getType()) {
			case 25:
				if (item.getStartTime() != 0) {
					BubuUtilTool.utcToDate(item.getStartTime()
							+ dataList.get(i).getTime(), d);
					if (yyyy != -1 && mth != -1 && dd != -1) {
						// not first time find date
						if (yyyy != d.getYyyy() || mth != d.getMth()
								|| dd != d.getDd()) {
						} else {
							item.getbDataList().add(
									dataList.get(i).getbData());
							item.getxDataList().add(
									dataList.get(i).getxData());
							item.getTime().add(dataList.get(i).getTime());
							break;
						}
					} else {
						// first time find date
						yyyy = d.getYyyy();
						mth = d.getMth();
						dd = d.getDd();

						item.setYyyy(d.getYyyy());
						item.setMth(d.getMth());
						item.setWth(d.getWth());
						item.setDd(d.getDd());
						item.getbDataList().add(dataList.get(i).getbData());
						item.getxDataList().add(dataList.get(i).getxData());
						item.getTime().add(dataList.get(i).getTime());
						break;
					}
					if (item.getbDataList().size() > 0) {
						item.getbDataList().add(
								item.getbDataList().get(
										item.getbDataList().size() - 1));
						item.getxDataList().add(
								item.getxDataList().get(
										item.getxDataList().size() - 1));
						item.getTime().add(
								getCurDayRestOfTime(item.getStartTime()
										+ item.getTime().get(
												item.getTime().size() - 1))
										+ item.getTime().get(
												item.getTime().size() - 1));
					}

					// Uses the same subtraction as on a diaper change; stoolCount and peeCount
					// then grow by this piece's counts so that the next day piece starts after
					// them.
					OldManBubuInfo info = this._bubu_count_bubudata_oldMan(BubuHead.BUBU_DATA_SHITTYPE, item,
							isUTCstamp, devType,timeout,   false);
					item.setShitCount(info.count  - stoolCount);
					if(item.getShitCount() > 0){
						item.setShitTimeList(info.timeList.subList(stoolCount, info.count));
					}else{
						item.setShitTimeList(new ArrayList<Long>());
					}

					stoolCount += item.getShitCount();
					
					info  = this._bubu_count_bubudata_oldMan(BubuHead.BUBU_DATA_PEETYPE, item,
							isUTCstamp, devType,timeout ,  false);
	                item.setXxCount(info.count  - peeCount );
	                if(item.getXxCount() >0){
	                	item.setPeeTimeList(info.timeList.subList(peeCount, info.count));
	                }else{
	                	item.setPeeTimeList(new ArrayList<Long>());
	                }

					peeCount += item.getXxCount();

					Log.i("qjp", "~~~ bubuList[j].xxCount :"
							+ item.getXxCount());

					bubuDbList.add(item);
					bubuCount++;
					// new bubu data
					item = this.createBubuDb(dataList.get(i).getBubuID(),
							dataList.get(i).getBabyID(), devID);
					item.setStartTime(bubuDbList.get(bubuDbList.size() - 1)
							.getStartTime());
					bubuID = dataList.get(i).getBubuID();

					item.setbDataList(this.copyList(bubuDbList.get(
							bubuDbList.size() - 1).getbDataList()));
					item.setxDataList(this.copyList(bubuDbList.get(
							bubuDbList.size() - 1).getxDataList()));
					item.setTime(this.copyList(bubuDbList
							.get(bubuDbList.size() - 1).getTime()));

					item.getbDataList().add(dataList.get(i).getbData());
					item.getxDataList().add(dataList.get(i).getxData());
					item.getTime().add(dataList.get(i).getTime());

					BubuUtilTool
							.utcToDate(item.getStartTime()
									+ dataList.get(i).getTime(), d);

					yyyy = d.getYyyy();
					mth = d.getMth();
					dd = d.getDd();

					item.setYyyy(d.getYyyy());
					item.setMth(d.getMth());
					item.setWth(d.getWth());
					item.setDd(d.getDd());
				} else {
					// no bubu start
					item.getbDataList().add(dataList.get(i).getbData());
					item.getxDataList().add(dataList.get(i).getxData());
					item.getTime().add(dataList.get(i).getTime());
				}
				break;
			case 31:
				long mStartTime = dataList.get(i).getUtc();
				
				//获取一个新的尿布
				BubuUtilTool.utcToDate(mStartTime
						+ dataList.get(i).getTime(), d);
				
				// A utc on a new day closes the current piece at midnight and starts the next
				// piece at this utc, carrying over copies of all samples so far.
				if (yyyy != -1 && mth != -1 && dd != -1) {
					// not first time find date
					if (yyyy != d.getYyyy() || mth != d.getMth()
							|| dd != d.getDd()) {
						if (item.getbDataList().size() > 0) {
							item.getbDataList().add(
									item.getbDataList().get(
											item.getbDataList().size() - 1));
							item.getxDataList().add(
									item.getxDataList().get(
											item.getxDataList().size() - 1));
							item.getTime().add(
									getCurDayRestOfTime(item.getStartTime()
											+ item.getTime().get(
													item.getTime().size() - 1))
											+ item.getTime().get(
													item.getTime().size() - 1));
						}

						OldManBubuInfo info = this._bubu_count_bubudata_oldMan(BubuHead.BUBU_DATA_SHITTYPE, item,
								isUTCstamp, devType,timeout ,  false);
						item.setShitCount(info.count  - stoolCount);
						if(item.getShitCount() > 0){
							item.setShitTimeList(info.timeList.subList(stoolCount, info.count));
						}else{
							item.setShitTimeList(new ArrayList<Long>());
						}

						stoolCount += item.getShitCount();
						
						info = this._bubu_count_bubudata_oldMan(BubuHead.BUBU_DATA_PEETYPE, item,
								isUTCstamp, devType,timeout ,  false);
		                item.setXxCount(info.count  - peeCount );
		                if(item.getXxCount() >0){
		                	item.setPeeTimeList(info.timeList.subList(peeCount, info.count));
		                }else{
		                	item.setPeeTimeList(new ArrayList<Long>());
		                }

						peeCount += item.getXxCount();

						Log.i("qjp", "~~~ bubuList[j].xxCount :"
								+ item.getXxCount());

						bubuDbList.add(item);
						bubuCount++;
						// new bubu data
						item = this.createBubuDb(dataList.get(i).getBubuID(),
								dataList.get(i).getBabyID(), devID);
						item.setStartTime(dataList.get(i).getUtc());
						bubuID = dataList.get(i).getBubuID();

						item.setbDataList(this.copyList(bubuDbList.get(
								bubuDbList.size() - 1).getbDataList()));
						item.setxDataList(this.copyList(bubuDbList.get(
								bubuDbList.size() - 1).getxDataList()));
						item.setTime(this.copyList(bubuDbList
								.get(bubuDbList.size() - 1).getTime()));

						BubuUtilTool.utcToDate(item.getStartTime()
								+ dataList.get(i).getTime(), d);

						yyyy = d.getYyyy();
						mth = d.getMth();
						dd = d.getDd();

						item.setYyyy(d.getYyyy());
						item.setMth(d.getMth());
						item.setWth(d.getWth());
						item.setDd(d.getDd());

						Log.i("qjp", "~~~ bubuList[j].xxCount :"
								+ item.getXxCount());

					} else {
						// same date
					}
				} else {
					// first time find date
					item.setStartTime(dataList.get(i).getUtc());
					BubuUtilTool.utcToDate(item.getStartTime()
							+ dataList.get(i).getTime(), item);

					yyyy = item.getYyyy();
					mth = item.getMth();
					dd = item.getDd();
				}
				break;
			case 26:
				// duration sentence
				item.setDuration(dataList.get(i).getTime());
				break;
			case 32:
                if(lastOriBubuID == item.getBubuID() && insertBubuID == item.getBubuID() )
                {
                	
                }
                else
                {
                	item.setDuration( dataList.get(i).getTime() * 60);
                	}
				break;
			default:
				break;
			}

		}

		// The final item is counted with lastBubu set to true, so a missing duration falls back to
		// timeout for new hardware.
		OldManBubuInfo info = this._bubu_count_bubudata_oldMan(BubuHead.BUBU_DATA_SHITTYPE, item, isUTCstamp,
				devType,timeout , true);
		item.setShitCount(info.count  - stoolCount);
		if(item.getShitCount() > 0){
			item.setShitTimeList(info.timeList.subList(stoolCount, info.count));
		}else{
			item.setShitTimeList(new ArrayList<Long>());
		}
		
		info = this._bubu_count_bubudata_oldMan(BubuHead.BUBU_DATA_PEETYPE, item, isUTCstamp,
		devType,timeout ,  true);
		item.setXxCount(info.count  - peeCount );
		if(item.getXxCount() >0){
        	item.setPeeTimeList(info.timeList.subList(peeCount, info.count));
        }else{
        	item.setPeeTimeList(new ArrayList<Long>());
        }

		bubuDbList.add(item);
		
		for(BubuDb one:bubuDbList){
			Log.i("qjp", "@@@@bubuDb:"+ one.toString());
		}
		
		
		// The old-man job type makes _bubu_save_bubudata include the two time-list columns.
		boolean insertRet = _bubu_save_bubudata(BubuHead.JOB_ANALYSE_OLD_MAN_BUBU, bubuDbList);
		Log.i("qjp", "insertRet:"+insertRet);
	}
	
	/**
	 * Returns a new list holding every non-sample row, plus each type-25 row whose xData and bData
	 * each pass two tests. The first test is that the value is -1 or at least SENSOR_MIN_VALUE.
	 * The second is that it is -1, at least SENSOR_DEF_VAL, or at most SENSOR_MAX_VALUE. Order is
	 * kept and the input list is not modified.
	 */
	private List<OriginalDb> getRidOfUnlawData(List<OriginalDb> dataList) {
		List<OriginalDb> newArray = new ArrayList<OriginalDb>();
		for(int i=0;i<dataList.size();i++)
		{
			OriginalDb tempDb = dataList.get(i);
			if(tempDb.getType() == 25)
			{
				if((tempDb.getxData() == -1 ||tempDb.getxData() >= BubuHead.SENSOR_MIN_VALUE) && (tempDb.getxData() == -1 || tempDb.getxData() >= BubuHead.SENSOR_DEF_VAL || tempDb.getxData() <= BubuHead.SENSOR_MAX_VALUE) 
						&& (tempDb.getbData() == -1 ||tempDb.getbData() >= BubuHead.SENSOR_MIN_VALUE) && (tempDb.getbData() == -1 || tempDb.getbData() >= BubuHead.SENSOR_DEF_VAL || tempDb.getbData() <= BubuHead.SENSOR_MAX_VALUE) 
					)
				{
					newArray.add(tempDb);
				}
			}
			else {
				newArray.add(tempDb);
			}
		}
		
		return newArray;
		
	}

	/**
	 * Gives every diaper from the last bubuID down to 1 a start utc, working backwards from the
	 * last diaper's start (from getLastUtc, or now). A diaper without a type-31 row gets one
	 * synthesized at the following diaper's start minus its own duration; for the last diaper,
	 * timeout is subtracted instead when it is not -1. For example, with now at 10000, a last
	 * diaper without a utc and a timeout of 600 gives 9400, and the diaper before it with a
	 * 90-minute type-32 row gets 9400 - 5400 = 4000. The input list must be non-empty.
	 */
	private List<OriginalDb> autoCountUtcTime(List<OriginalDb> dataList, int timeout) {
		List<OriginalDb> newArray = new ArrayList<OriginalDb>();
		for (int i = 0; i < dataList.size(); ++i) {
			newArray.add(dataList.get(i));
		}
		// Only the last row decides the babyID, devID, dataIndex and bubuID range used for the
		// synthesized rows.
		OriginalDb lastData = dataList.get(dataList.size() - 1);
		int babyID = lastData.getBabyID();
		String devID = lastData.getDevID();
		int lastBubuID = lastData.getBubuID();
		long lastUtc = this.getLastUtc(dataList, lastBubuID);
		int index = lastData.getDataIndex();
		// IDs with no rows in the list find neither a utc nor a duration, so they pass the utc on
		// unchanged and add no row to the list.
		for (int i = lastBubuID; i >= 1; --i) {
			BubuUtc data = new BubuUtc();
			if (i == lastBubuID) {
				Log.i("qjp","521 bubuID:"+lastBubuID+" timeStamp:"+timeout);
				data = this.countUtcOfBubu(dataList, lastUtc, i, timeout);
			} else {
				data = this.countUtcOfBubu(dataList, lastUtc, i, -1);
			}
			// A diaper that has its own utc resets the chain to that value, so the earlier
			// back-computations start from recorded data.
			lastUtc = data.utc;
			if (data.haveUtc) {
				continue;
			}

			OriginalDb utcItem = this.createUtcData(babyID, i, devID, lastUtc,
					index);

			// Only the last diaper's synthesized row is written to originalData; the earlier ones
			// exist only in the returned list.
			if (i == lastBubuID) {
				boolean insertRet = this.bubu_original_data_save(utcItem);
				Log.i("qjp", "@@@bubu_original_data_save ret:" + insertRet);
				Log.i("qjp", "insert utc :");
				Log.i("qjp", "insert utc device:" + devID + " have no utc!!!");
			}

			// insertUtcTimeByBubuID places the row after each type-27 row of this diaper and
			// returns the list as it was when there is none.
			newArray = this.insertUtcTimeByBubuID(utcItem, newArray, i);
		}

		return newArray;
	}

	/**
	 * Scans from the end backwards and overwrites on every type-31 row of lastBubuID, so the value
	 * kept comes from the earliest such row in list order. With no such row, it returns the
	 * current time in seconds.
	 */
	private long getLastUtc(List<OriginalDb> dataList, int lastBubuID) {
		long lastUtc = -1;
		for (int i = dataList.size() - 1; i >= 0; --i) {
			if (lastBubuID == dataList.get(i).getBubuID()) {
				if (dataList.get(i).getType() == 31) {
					lastUtc = dataList.get(i).getUtc();
				}
			}
		}
		if(lastUtc == -1){
			lastUtc = System.currentTimeMillis()/1000;
		Log.i("qjp","521 get lastBubuID:"+lastBubuID+" utc:"+lastUtc);
		}
		Log.i("qjp","521 utc == -1 get lastBubuID:"+lastBubuID+" utc:"+lastUtc);
		
		return lastUtc;
	}

	/**
	 * For one bubuID, haveUtc and utc come from its last type-31 row. Otherwise utc is oldutc
	 * minus timeout when one is given, or minus the duration from the diaper's last type-26 row
	 * (seconds) or type-32 row (minutes times 60), which is 0 when there is neither.
	 */
	private BubuUtc countUtcOfBubu(List<OriginalDb> dataList, long oldutc,
			int bubuID, int timeout) {

		long utc = oldutc;
		boolean haveUtc = false;
		int durationTimeTimestamp = 0;
		for (int k = 0; k < dataList.size(); ++k) {
			if (dataList.get(k).getBubuID() == bubuID) {
				if (dataList.get(k).getType() == 31) {
					haveUtc = true;
					utc = dataList.get(k).getUtc();
				}
				if (dataList.get(k).getType() == 26) {
					durationTimeTimestamp = dataList.get(k).getTime();
				}
				if (dataList.get(k).getType() == 32) {
					durationTimeTimestamp = dataList.get(k).getTime() * 60;
				}
			}
		}

		if (!haveUtc) {
			if (timeout != -1) {
				utc = oldutc - timeout;
			} else {
				utc = oldutc - durationTimeTimestamp;
			}
		}

		BubuUtc bubUtc = new BubuUtc();
		bubUtc.utc = utc;
		bubUtc.haveUtc = haveUtc;
		bubUtc.bubuID = bubuID;
		return bubUtc;
	}

	/**
	 * Builds an in-memory type-31 row with time 0 and both sensor values -1, so it adds a start
	 * utc without counting as a wet or soiled sample.
	 */
	private OriginalDb createUtcData(int babyID, int bubuID, String devID,
			long utc, int index) {
		OriginalDb orgDb = new OriginalDb();
		orgDb.setxData(-1);
		orgDb.setTime(0);
		orgDb.setbData(-1);
		orgDb.setUtc(utc);
		orgDb.setBabyID(babyID);
		orgDb.setDataIndex(index);
		orgDb.setType(31);
		orgDb.setDevID(devID);
		orgDb.setBubuID(bubuID);

		return orgDb;
	}

	/**
	 * Inserts one raw row, with devID passed through sqlString and the numbers concatenated
	 * directly, and returns executeSql's result.
	 */
	private boolean bubu_original_data_save(OriginalDb saveData) {
		String sql = "INSERT INTO originalData "
				+ "(babyID,bubuID,type,xData,bData,time,devID,dataIndex,utc) VALUES ("
				+ saveData.getBabyID() + "," + saveData.getBubuID() + ","
				+ saveData.getType() + "," + saveData.getxData() + ","
				+ saveData.getbData() + "," + saveData.getTime() + ","
				+ sqlString(saveData.getDevID()) + "," + saveData.getDataIndex() + ","
				+ saveData.getUtc() + ");";
		Log.i("qjp", sql);
		return this.databaseMgr.executeSql(sql);
	}

	/**
	 * Copies sourceData in order into a new list, adding insertData right after each row that has
	 * this bubuID and type 27.
	 */
	private List<OriginalDb> insertUtcTimeByBubuID(OriginalDb insertData,
			List<OriginalDb> sourceData, int bubuID) {
		List<OriginalDb> newArray = new ArrayList<OriginalDb>();
		boolean utcIsExist = false;
		for (int j = 0; j < sourceData.size(); ++j) {

			newArray.add(sourceData.get(j));

			if (sourceData.get(j).getBubuID() == bubuID) {
				if (sourceData.get(j).getType() == 27) {
					utcIsExist = true;
				}
				if (utcIsExist) {
					newArray.add(insertData);
					utcIsExist = false;
				}
			}

		}
		return newArray;

	}

	/**
	 * A start time of 0 means no start utc yet: the type-25 branch then only appends samples, and
	 * _bubu_save_bubudata back-fills the start. Each list is new, so items never share them.
	 */
	private BubuDb createBubuDb(int bubuID, int babyID, String devID) {
		BubuDb item = new BubuDb();

		item.setDevID(devID);
		item.setYyyy(0);
		item.setMth(0);
		item.setWth(0);
		item.setDd(0);
		item.setDuration(0);
		item.setStartTime(0);
		item.setBubuID(bubuID);
		item.setBabyID(babyID);
		item.setPeeTimeList(new ArrayList<Long>());
		item.setShitTimeList(new ArrayList<Long>());
		item.setbDataList(new ArrayList<Integer>());
		item.setxDataList(new ArrayList<Integer>());
		item.setTime(new ArrayList<Integer>());
		item.setUpdate(false);
		item.setXxCount(0);
		item.setShitCount(0);
		return item;
	}

	/**
	 * Returns an empty list for null or empty input. Entries the converter returns as null are
	 * skipped, so the result can be shorter than the array.
	 */
	private List<OriginalDb> transJsonObj2Orig(JSONArray jsonList) {
		List<OriginalDb> orgs = new ArrayList<OriginalDb>();
		if (jsonList == null || jsonList.length() <= 0) {
			return orgs;
		}

		for (int i = 0; i < jsonList.length(); ++i) {
			JSONObject jsonObject = (JSONObject) jsonList.opt(i);
			OriginalDb org = OriginalDb.jsonObject2OriginalDb(jsonObject);
			if (org != null) {
				orgs.add(org);
			}
		}

		return orgs;
	}

	/**
	 * Counts events in the same way as _bubu_count_bubudata, but also returns the offset of each
	 * event. For stool, the first sample with xData not -1 and below SENSOR_DEF_VAL gives count 1
	 * with its time, otherwise 0. For pee, the first wet sample gives count 1; old hardware then
	 * steps with isPeeAtTime, and new hardware types H and NH step with isPeeBeforeTime, adding
	 * one time per hit up to MAX_PEE_COUNT. Other device types keep only the first pee.
	 */
	private OldManBubuInfo _bubu_count_bubudata_oldMan(int type, BubuDb item, boolean utcTime,
			   int devType ,int timeout,boolean lastBubu) {
		Log.i("qjp","kasi _bubu_count_bubudata devType:"+devType + " type:"+type);
		OldManBubuInfo info=new OldManBubuInfo();
		int count = 0;
		long markPeeTime = -1;
		boolean firstPeeData = true;
		int timeStamp = -1;
		int durationTimeTimestamp = 0;
		for (int j = 0; j < item.getbDataList().size(); ++j) {
			
			if (type == BubuHead.BUBU_DATA_SHITTYPE) {
				if (item.getxDataList().get(j) != -1
						&& item.getxDataList().get(j) < BubuHead.SENSOR_DEF_VAL) {
					info.count = 1;
					info.timeList.add(Long.valueOf(item.getTime().get(j)));
					return info;
				}
			} else {
				// timeStamp ends as the offset of the last sample, which is the fallback end of
				// the new-hardware window.
				timeStamp = item.getTime().get(j);
				if (item.getbDataList().get(j) != -1
						&& item.getbDataList().get(j) < BubuHead.SENSOR_DEF_VAL) {
					if (markPeeTime == -1) {
						markPeeTime = item.getTime().get(j);
					}
					// Only the first wet sample is counted here; later pees are found by the
					// interval search below.
					if (firstPeeData) {
						if(count >= BubuHead.MAX_PEE_COUNT)
						{
							return info;
						}								
						firstPeeData = false;
						count++;
						markPeeTime = item.getTime().get(j);
						info.count = count;
						info.timeList.add(Long.valueOf(markPeeTime));
					}
				}
			}			
		}
		

		
		
		if (type == BubuHead.BUBU_DATA_SHITTYPE) {
			return info;
		}
		if (devType == BubuHead.DEV_TYPE_OLD_HW){
			
			if (markPeeTime != -1) {
				boolean isPlugHour = true;
				// The window ends at the last sample offset plus 600 s when utcTime is set, or 120
				// s otherwise; misses step the mark by one minute.
				markPeeTime += BubuHead.PEE_TIME_INTERVAL;
				int mediDuration = 0;
				if (utcTime) {
					mediDuration = 10 * 60;
				} else {
					mediDuration = 2 * 60;
				}  

				while (item.getTime().get(item.getTime().size() - 1)
						+ mediDuration >= markPeeTime) {

					if (this.isPeeAtTime(markPeeTime, item, isPlugHour,
							mediDuration)) {

						if(count >= BubuHead.MAX_PEE_COUNT)
						{
							break;
							}
						
						count++;
						// The pee time is the mark it was found at, as in the other branch.
						info.timeList.add(Long.valueOf(markPeeTime));
						markPeeTime += BubuHead.PEE_TIME_INTERVAL;
						isPlugHour = true;
						info.count = count;
					} else {
						markPeeTime += 60;
						isPlugHour = false;
					}

				}

			}
		}
		else
		{
			if ((markPeeTime != -1) && (devType == BubuHead.DEV_TYPE_NEW_HW_H|| devType==BubuHead.DEV_TYPE_NEW_HW_NH)) {
				

				
				// Sets the window length. With a duration set, it is the item's duration, raised
				// to the last sample offset when smaller. Without a duration, it is timeout for
				// the final diaper and otherwise the last sample offset. One minute is then added
				// as slack; for example, a duration of 3000 and a last sample at 3200 give 3260.
				if (item.getDuration() != 0) {
					if (item.getDuration() > timeStamp) {
						durationTimeTimestamp = item.getDuration();
					} else {
						durationTimeTimestamp = timeStamp;
					}
					Log.i("qjp","kasi durationTime:"+durationTimeTimestamp+" item.bubuID:"+item.getBubuID());
				} else {
					if (lastBubu) {
						durationTimeTimestamp = timeout;
						Log.i("qjp","kasi item.bubuID:"+item.getBubuID()+" item.startTime:"+item.getStartTime()+" durationTime:"+durationTimeTimestamp);
					} else {
						durationTimeTimestamp = timeStamp;
					}

				}
				Log.i("qjp","kasi devType == " + devType + " durationTime:"+durationTimeTimestamp+" markPeeTime:"+markPeeTime+" item.bubuID:"+item.getBubuID());

				markPeeTime += BubuHead.PEE_TIME_INTERVAL;
				
				long mediDuration = durationTimeTimestamp + 60;
				// A hit advances the mark by PEE_TIME_INTERVAL. A miss jumps to the next sample
				// time after the mark, or past the window when none remains.
				while (mediDuration >= markPeeTime) {
					if (this.isPeeBeforeTime(markPeeTime, item)) {
						if(count >= BubuHead.MAX_PEE_COUNT)
						{
							break;
							}								
						count++;
						info.count = count;
						info.timeList.add(Long.valueOf(markPeeTime));
						markPeeTime += BubuHead.PEE_TIME_INTERVAL;
					} else {
						markPeeTime  = nextDataTimestamp(markPeeTime,item,mediDuration);
					}

				}

			}
		}
		return info;
	}
	
	/**
	 * Returns the stool flag (1 or 0) or the pee count for an item's samples, using the same rules
	 * as _bubu_count_bubudata_oldMan but without the times. Counts cover every sample in the item,
	 * so callers subtract what earlier day pieces already took.
	 */
	private int _bubu_count_bubudata(int type, BubuDb item, boolean utcTime,
			int devType , int timeout, boolean lastBubu) {
		Log.i("qjp","kasi _bubu_count_bubudata devType:"+devType + " type:"+type+" item:"+item.toString());
		int count = 0;
		long markPeeTime = -1;
		boolean firstPeeData = true;
		int timeStamp = -1;
		int durationTimeTimestamp = 0;
		for (int j = 0; j < item.getbDataList().size(); ++j) {
			
			if (type == BubuHead.BUBU_DATA_SHITTYPE) {
				if (item.getxDataList().get(j) != -1
						&& item.getxDataList().get(j) < BubuHead.SENSOR_DEF_VAL) {
					return 1;
				}
			} else {					
				timeStamp = item.getTime().get(j);
				if (item.getbDataList().get(j) != -1
						&& item.getbDataList().get(j) < BubuHead.SENSOR_DEF_VAL) {
					if (markPeeTime == -1) {
						markPeeTime = item.getTime().get(j);
					}
					if (firstPeeData) {
						
						if(count >= BubuHead.MAX_PEE_COUNT)
						{
							return 5;
						}								
						
						firstPeeData = false;
						count++;
						markPeeTime = item.getTime().get(j);
					}
				}
			}
			
		}
		

		
		
		if (type == BubuHead.BUBU_DATA_SHITTYPE) {
			return 0;
		}
		// For old hardware, the search walks minute by minute through isPeeAtTime up to 600 s or
		// 120 s past the last sample.
		if (devType == BubuHead.DEV_TYPE_OLD_HW){
			
			if (markPeeTime != -1) {
				boolean isPlugHour = true;
				markPeeTime += BubuHead.PEE_TIME_INTERVAL;
				int mediDuration = 0;
				if (utcTime) {
					mediDuration = 10 * 60;
				} else {
					mediDuration = 2 * 60;
				}  

				while (item.getTime().get(item.getTime().size() - 1)
						+ mediDuration >= markPeeTime) {

					if (this.isPeeAtTime(markPeeTime, item, isPlugHour,
							mediDuration)) {

						if(count >= BubuHead.MAX_PEE_COUNT)
						{
							break;
							}
						
						count++;
						markPeeTime += BubuHead.PEE_TIME_INTERVAL;
						isPlugHour = true;
					} else {
						markPeeTime += 60;
						isPlugHour = false;
					}

				}

			}
		}
		else
		{
			if ((markPeeTime != -1) && (devType == BubuHead.DEV_TYPE_NEW_HW_H|| devType==BubuHead.DEV_TYPE_NEW_HW_NH)) {
				

				
				if (item.getDuration() != 0) {
					if (item.getDuration() > timeStamp) {
						durationTimeTimestamp = item.getDuration();
					} else {
						durationTimeTimestamp = timeStamp;
					}
					Log.i("qjp","kasi durationTime:"+durationTimeTimestamp+" item.bubuID:"+item.getBubuID());
				} else {
					if (lastBubu) {
						durationTimeTimestamp = timeout;
						Log.i("qjp","kasi item.bubuID:"+item.getBubuID()+" item.startTime:"+item.getStartTime()+" durationTime:"+durationTimeTimestamp);
					} else {
						durationTimeTimestamp = timeStamp;
					}

				}
				Log.i("qjp","kasi devType == " + devType + " durationTime:"+durationTimeTimestamp+" markPeeTime:"+markPeeTime+" item.bubuID:"+item.getBubuID());

				markPeeTime += BubuHead.PEE_TIME_INTERVAL;
				
				// The window is the chosen duration plus one minute of slack, and the mark starts
				// one interval after the first wet sample.
				long mediDuration = durationTimeTimestamp + 60;
				while (mediDuration >= markPeeTime) {
					if (this.isPeeBeforeTime(markPeeTime, item)) {
						if(count >= BubuHead.MAX_PEE_COUNT)
						{
							break;
							}								
						count++;
						markPeeTime += BubuHead.PEE_TIME_INTERVAL;
					} else {
						markPeeTime  = nextDataTimestamp(markPeeTime,item,mediDuration);
					}

				}

			}
		}
		return count;
	}

	/**
	 * Decides whether the diaper is wet at markPeeTime from the sample at that offset or the
	 * latest one before it. It searches from the end of the list, which expects offsets in
	 * ascending order. A sample exactly at the mark decides on its own: true if its bData is not
	 * -1 and below SENSOR_DEF_VAL, otherwise false. Without an exact sample, the preceding sample
	 * gives true unless it equals SENSOR_DEF_VAL, and with no preceding sample the answer is
	 * false. For example, with samples at 100 and 400, a mark of 300 reads the sample at 100.
	 */
	private boolean isPeeBeforeTime(long markPeeTime, BubuDb item) {
		int timeStamp = -1;
		int sensorData = -1;
		int curTimeStamp = -1;
		for (int k = item.getbDataList().size() - 1; k >= 0; --k) {
			if (item.getTime().get(k) < markPeeTime) {
				timeStamp = item.getTime().get(k);
				sensorData = item.getbDataList().get(k);
				break;
			}
			if (item.getTime().get(k) == markPeeTime) {
				curTimeStamp = k;
				break;
			}
		}
		if (curTimeStamp != -1) {
			if (!(item.getbDataList().get(curTimeStamp) < BubuHead.SENSOR_DEF_VAL && item
					.getbDataList().get(curTimeStamp) != -1)) {
				if (timeStamp == -1) {
					// no peetime
					return false;
				} else {
					if (timeStamp == -1 || sensorData == BubuHead.SENSOR_DEF_VAL) {
						// just before one is plugs
						return false;
					} else {
						// cur time have peeData
						return true;
					}
				}
			}
			// sensor data < 16383
			return true;
		} else {
			// no point in markpeetime
			if (timeStamp == -1) {
				// no peetime
				return false;
			} else {
				if (timeStamp == -1 || sensorData == BubuHead.SENSOR_DEF_VAL) {
					// just before one is plugs
					return false;
				} else {
					// the data before markpeetime is pee data
					return true;
				}
			}
		}
	}

	/**
	 * Returns the first sample offset strictly after markPeeTime, scanning from the start. When
	 * there is none, it returns markPeeTime + mediDuration + 1, which exceeds mediDuration for any
	 * non-negative mark and so ends the caller's while loop.
	 */
	private long nextDataTimestamp(long markPeeTime, BubuDb item,long mediDuration) {
		for (int k = 0; k < item.getbDataList().size(); ++k) {
			if (item.getTime().get(k) > markPeeTime) {
				return item.getTime().get(k);
			}
		}
		
		return markPeeTime + mediDuration + 1;
	}

	/**
	 * Tests one mark for old hardware, and a sample exactly at the mark decides by its own bData.
	 * Otherwise the nearest samples before and after are used. With neither, the result is false;
	 * with only one before, it is true when that sample is neither SENSOR_DEF_VAL nor -1 and lies
	 * at most mediDuration away. With a later sample, both neighbours equal to SENSOR_DEF_VAL give
	 * false. On an interval step (isHour), a neighbour within 60 s that is neither SENSOR_DEF_VAL
	 * nor -1 gives true, while on a minute step only the one before counts. For example, a mark of
	 * 3600 with such a sample at 3570 returns true, since 30 is at most 60.
	 */
	private boolean isPeeAtTime(long markPeeTime, BubuDb item, boolean isHour,
			int mediDuration) {
		int preTimeStamp = -1;
		int preSensorData = -1;
		int lastTimeStamp = -1;
		int lastSensorData = -1;
		int curIndex = -1;
		for (int k = item.getbDataList().size() - 1; k >= 0; --k) {
			if (item.getTime().get(k) < markPeeTime) {
				preTimeStamp = item.getTime().get(k);
				preSensorData = item.getbDataList().get(k);
				break;
			}
			if (item.getTime().get(k) == markPeeTime) {
				curIndex = k;
				break;
			}
		}
		if (curIndex == -1) {
			for (int k = 0; k < item.getbDataList().size(); ++k) {
				if (item.getTime().get(k) > markPeeTime) {
					lastTimeStamp = item.getTime().get(k);
					lastSensorData = item.getbDataList().get(k);
					break;
				}
			}
			if (preTimeStamp == -1 && lastTimeStamp == -1) {
				// have NO peetime
				return false;
			} else if (preTimeStamp != -1 && lastTimeStamp == -1) {
				// the last peetime is found
				if (preSensorData == BubuHead.SENSOR_DEF_VAL || preSensorData == -1
						|| markPeeTime - preTimeStamp > mediDuration) {
					return false;
				}

				return true;
			} else {
				// check duration
			}

			if (preSensorData == BubuHead.SENSOR_DEF_VAL && lastSensorData == BubuHead.SENSOR_DEF_VAL) {
				// just before & after one is bed
				return false;
			}
			if (isHour) {
				// peetime, pee regular data!
				if (((markPeeTime - preTimeStamp) <= 60
						&& preSensorData != BubuHead.SENSOR_DEF_VAL && preSensorData != -1)
						|| ((lastTimeStamp - markPeeTime) <= 60
								&& lastSensorData != BubuHead.SENSOR_DEF_VAL && lastSensorData != -1)) {
					return true;
				}
				return false;
			} else {
				// pee in 1 min!

				if (((markPeeTime - preTimeStamp) <= 60
						&& preSensorData != BubuHead.SENSOR_DEF_VAL && preSensorData != -1)) {
					return true;
				}
				return false;
			}
		} else {
			// cur time have peeData
			if (item.getbDataList().get(curIndex) < BubuHead.SENSOR_DEF_VAL && item.getbDataList().get(curIndex) != -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Holder for hour, minute and second, filled by BubuUtilTool.utcToHHmmss.
	 */
	class BubuHms{
		public int hh;
		public int mm;
		public int ss;
	}
	// seconds remaining until the end of the day containing utc
	private int getCurDayRestOfTime(long utc) {
		BubuHms t =new BubuHms();
		BubuUtilTool.utcToHHmmss(utc,t );
		// Example: 23:59:00 gives 86400 - 82800 - 3540 - 0 = 60.
		int totalSec = 24*60*60;
		return (totalSec - t.hh * 60*60 - t.mm*60 - t.ss);
	}

	/**
	 * Shallow copy, so a new day piece can append samples without altering the closed piece's
	 * list; Integer elements cannot be changed through either list.
	 */
	private List<Integer> copyList(List<Integer> list) {
		List<Integer> newList = new ArrayList<Integer>();
		for (int i = 0; i < list.size(); ++i) {
			newList.add(list.get(i));
		}
		return newList;
	}

	/**
	 * Walks from the newest item back, giving any item with start time 0 the next item's start
	 * minus its own duration and recomputing its date; for example, a next start of 10000 and a
	 * duration of 3600 give 6400. If the newest item has no start, the walk stops at once and
	 * nothing is back-filled. It then builds one INSERT per item (or UPDATE when isUpdate is set),
	 * adds the time-list columns for the old-man job, and runs every statement through
	 * dbTransaction. The list must be non-empty.
	 */
	private boolean _bubu_save_bubudata(int type, List<BubuDb> bubuList) {
		long nextStartTime = bubuList.get(bubuList.size() - 1).getStartTime();
		for (int handle = bubuList.size() - 1; handle >= 0; --handle) {

			if (nextStartTime == 0) {
				Log.i("qjp", "^$%&^%$& _bubu_save_bubudata some data error!");
				break;
			}
			if (bubuList.get(handle).getStartTime() == 0) {
				bubuList.get(handle).setStartTime(
						nextStartTime - bubuList.get(handle).getDuration());
				BubuUtilTool.utcToDate(bubuList.get(handle).getStartTime(),
						bubuList.get(handle));
			} else {
				// keep old
			}
			// The diaper before this one ends at this one's start time.
			nextStartTime = bubuList.get(handle).getStartTime();
		}

		List<String> sqls = new ArrayList<String>();

		for (int i = 0; i < bubuList.size(); ++i) {
			String insertsql = "";
			if (bubuList.get(i).isUpdate()) {
				if (type == BubuHead.JOB_ANALYSE_OLD_MAN_BUBU) {
					insertsql = "UPDATE bubu SET startTime = "
							+ bubuList.get(i).getStartTime() + ", duration = "
							+ bubuList.get(i).getDuration() + ", xxCount = "
							+ bubuList.get(i).getXxCount() + ", shitCount = "
							+ bubuList.get(i).getShitCount() + ", babyID = "
							+ bubuList.get(i).getBabyID() + ", yyyy = "
							+ bubuList.get(i).getYyyy() + ", mth = "
							+ bubuList.get(i).getMth() + ", wth = "
							+ bubuList.get(i).getWth() + ", dd = "
							+ bubuList.get(i).getDd() + ", devID = "
							+ sqlString(bubuList.get(i).getDevID()) + ", peeTimeList = \""
							+ arr2Str(bubuList.get(i).getPeeTimeList())
							+ "\" shitTimeList = \""
							+ arr2Str(bubuList.get(i).getShitTimeList())
							+ "\" WHERE bubuID = " + bubuList.get(i).getBubuID()
							+ " AND devID = " + sqlString(bubuList.get(i).getDevID())
							+ " AND babyID = " + bubuList.get(i).getBabyID();
				} else {
					insertsql = "UPDATE bubu SET startTime = "
							+ bubuList.get(i).getStartTime() + ", duration = "
							+ bubuList.get(i).getDuration() + ", xxCount = "
							+ bubuList.get(i).getXxCount() + ", shitCount = "
							+ bubuList.get(i).getShitCount() + ", babyID = "
							+ bubuList.get(i).getBabyID() + ", yyyy = "
							+ bubuList.get(i).getYyyy() + ", mth = "
							+ bubuList.get(i).getMth() + ", wth = "
							+ bubuList.get(i).getWth() + ", dd = "
							+ bubuList.get(i).getDd() + ", devID = "
							+ sqlString(bubuList.get(i).getDevID())
							+ ",  WHERE bubuID = " + bubuList.get(i).getBubuID()
							+ " AND devID = " + sqlString(bubuList.get(i).getDevID())
							+ " AND babyID = " + bubuList.get(i).getBabyID();

				}
			} else {
				if (type == BubuHead.JOB_ANALYSE_OLD_MAN_BUBU) {
				insertsql = "INSERT INTO bubu "
						+ "(startTime,duration,xxCount,shitCount,babyID,yyyy,mth,wth,dd,devID,bubuID,peeTimeList,shitTimeList) VALUES ("
						+ bubuList.get(i).getStartTime() + " ,"
						+ bubuList.get(i).getDuration() + " ,"
						+ bubuList.get(i).getXxCount() + ","
						+ bubuList.get(i).getShitCount() + " ,"
						+ bubuList.get(i).getBabyID() + " ,"
						+ bubuList.get(i).getYyyy() + " ,"
						+ bubuList.get(i).getMth() + " ,"
						+ bubuList.get(i).getWth() + "," + bubuList.get(i).getDd()
						+ "," + sqlString(bubuList.get(i).getDevID()) + ","
						+ bubuList.get(i).getBubuID() + ",\""
						+ arr2Str(bubuList.get(i).getPeeTimeList()) + "\",\""
						+ arr2Str(bubuList.get(i).getShitTimeList()) + "\");";
				}else{
					insertsql = "INSERT INTO bubu "
							+ "(startTime,duration,xxCount,shitCount,babyID,yyyy,mth,wth,dd,devID,bubuID) VALUES ("
							+ bubuList.get(i).getStartTime() + " ,"
							+ bubuList.get(i).getDuration() + " ,"
							+ bubuList.get(i).getXxCount() + ","
							+ bubuList.get(i).getShitCount() + " ,"
							+ bubuList.get(i).getBabyID() + " ,"
							+ bubuList.get(i).getYyyy() + " ,"
							+ bubuList.get(i).getMth() + " ,"
							+ bubuList.get(i).getWth() + "," + bubuList.get(i).getDd()
							+ "," + sqlString(bubuList.get(i).getDevID()) + ","
							+ bubuList.get(i).getBubuID() + ");";
				}
			}
			Log.i("qjp", "@@@insertupdate sql:" + insertsql);
			sqls.add(insertsql);

		}

		// dbTransaction receives every statement at once; its result is returned, and both callers
		// only log it.
		return this.databaseMgr.dbTransaction(sqls);
	}

	/**
	 * Quotes and escapes a value for SQL through DatabaseUtils.sqlEscapeString. String.valueOf
	 * turns null into the text null, so a missing devID becomes the quoted string 'null'.
	 */
	private static String sqlString(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Joins the values with commas and no spaces, so [120, 900] gives 120,900, and returns an
	 * empty string for null or an empty list.
	 */
	private String arr2Str(List<Long> arr) {
		String ret = "";
		if (arr != null) {
			for (int i = 0; i < arr.size(); ++i) {
				ret += arr.get(i);
				if (i != arr.size() - 1) {
					ret += ",";
				}
			}

		}
		return ret;
	}

	/**
	 * Result of countUtcOfBubu: the start utc to use, whether the diaper had its own type-31 row,
	 * and its bubuID.
	 */
	class BubuUtc {
		public long utc = 0;
		public boolean haveUtc = false;
		public int bubuID = 0;
	}
	
	/**
	 * Event count and matching offsets from _bubu_count_bubudata_oldMan; timeList gets one entry
	 * per counted event, in the order found.
	 */
	class OldManBubuInfo {
		public int count = 0;
		public List<Long> timeList = new ArrayList<Long>();
	}
}
