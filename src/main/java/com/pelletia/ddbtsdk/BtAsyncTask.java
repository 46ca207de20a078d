/*
 * Runs a firmware upgrade off the main thread. It reads an image from a file path or from a
 * bundled raw resource, cuts it into 20-byte frames, and writes each frame to the device whose MAC
 * matches in BtDevManager. The frames are one start frame, one data frame per 16 bytes, and an end
 * frame that carries the total length. Each frame is written twice 50 ms apart, followed by
 * another 50 ms pause. After each frame, progress goes to EUExTestObject. The static stopUpgrade
 * flag is checked before every frame, so the transfer can be abandoned midway.
 */
package com.pelletia.ddbtsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

@SuppressLint("NewApi")
public class BtAsyncTask extends AsyncTask<Object, Integer, Object>{

	public static final int JOB_SET_UTC_GET_DEV_INFO	= 16;
	public static final int JOB_GET_SENSOR_DATA 		= 17;
	public static final int JOB_GET_USAGE_COUNT			= 18;
	public static final int JOB_UPGRADE					= 19;
	public static final int JOB_GET_VERSION				= 20;
	public static final int JOB_GET_SENSOR_RT_DATA		= 21;
	public static final int JOB_GET_DEV_ALL_INFO		= 22;

	/**
	 * Shared by every task. It is reset to false when an upgrade starts, so a stop request set
	 * before that is discarded. Setting it true later makes the loop return before its next frame
	 * write.
	 */
	public static boolean stopUpgrade = false;
	@Override
	protected Object doInBackground(Object... params) {
		// params[0] must be an Integer job code. Only JOB_UPGRADE does anything, and it takes the
		// MAC and an image path, which may be null, as params[1] and params[2]. The task always
		// returns null.
		int job = (Integer) params[0];
		switch (job) {
		case JOB_UPGRADE:
			stopUpgrade = false;
			updateDev((String)params[1], (String)params[2]);
			break;
		default:
			break;
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
    /**
     * 开始升级
     * @param devMac
     * @param filePath
     */
	private void updateDev(String devMac, String filePath){
		// With a path, a missing file ends the upgrade silently. Without one, the bundled raw
		// image is used, which needs the context stored in BtDevManager.
		InputStream fin = null;
		if (filePath != null) {
			File file = new File(filePath);
			try {
				fin = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			}
		}else{
			BtDevManager btDevManager = BtDevManager.getInstance();
			Context context = btDevManager.getContext();
			if (context == null) {
				return;
			}
			int id = EUExUtil.getResRawID("plugin_diaper_detector_nosuspend");
			fin = context.getResources().openRawResource(id);
		}
		Log.e("qjp", "===============updateDev file path:"+filePath);
		byte[] buffer = new byte[1024];    
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();   
		int len;
		EUExTestObject eue = EUExTestObject.getInstance();
		BtDev dev = findBtDev(devMac);
		if (dev != null){
			try {  
				while ((len = fin.read(buffer)) != -1) {    
					byteArrayOutputStream.write(buffer, 0, len);   
				}   
				byteArrayOutputStream.close();   
				fin.close();   
			} catch (IOException e) {
				// A partly read image is not sent as if it were whole.
				e.printStackTrace();
				return;
			}  
			byte[] data = byteArrayOutputStream.toByteArray();
			int dataLen = data.length;
            Log.e("qjp","===========data len:"+dataLen);
			// For example, 40 bytes gives 40/16+1 = 3 data frames, and the loop sends 5 frames.
			// Frame 0 is the start frame. Frames 1 and 2 carry 16 bytes each, frame 3 carries 8,
			// and frame 4 is the end frame with index 3 and length bytes 00 00 00 28.
			int packageNum = dataLen/16 + 1;
			// Frame layout: byte 0 is the command, byte 1 the package state, byte 2 the payload
			// length, byte 3 the index (cast to a byte, so it wraps past 255), and bytes 4 to 19
			// the payload. The array is reused, so bytes past a short payload keep the previous
			// frame's values.
			byte[] realData = new byte[4+16];
			for (int i=0;i<packageNum+2;i++){
                realData[0] = CMDHead.CMD_UPGRADE;
                Log.e("qjp","===========index:"+i+" str:"+String.format("%02x", realData[3]));
				// The end frame takes index packageNum and a 4-byte payload filled by endPackage.
				// Bytes 8 to 19 still hold the last data frame's bytes.
				if (i==packageNum+2-1) {
					realData[3] = (byte) (i-1);
					Log.e("qjp","===========end index:"+i);
					realData[1] = CMDHead.PACKAGE_STATE_LAST;
					realData[2] = 4;
					endPackage(realData, dataLen);
				}else if (i==0) {
					realData[3] = 0;
					realData[1] = CMDHead.PACKAGE_STATE_START;
					realData[2] = 0;
				}else {
					realData[3] = (byte) (i - 1);
					realData[1] = CMDHead.PACKAGE_STATE_MID;
					byte[] dataTmp = null;
					// Data frame i covers bytes from (i-1)*16 up to but not including (i-1)*16+16.
					// A frame that ends past dataLen carries only dataLen%16 bytes, so for a length
					// that is a multiple of 16 the last data frame is empty.
					if ((i-1)*16+16<=dataLen) {
						realData[2] = CMDHead.PACKAGE_UPGRADE_DATA_LEN;
						dataTmp = Arrays.copyOfRange(data, (i-1)*16, (i-1)*16+16);
					}else {
					    Log.e("qjp","===========end left:"+((i-1)*16+dataLen%16)+" i:"+i);
						realData[2] = (byte) (dataLen%16);
                        dataTmp = Arrays.copyOfRange(data, (i-1)*16, (i-1)*16+dataLen%16);
                    }
					
					combineData(realData, dataTmp, 4);
				}
	            if (dev != null) {
	                Log.e("qjp", "========upgradeProgress:"+(int) (1.0f*i/(packageNum+2)*100));
	                if (stopUpgrade) {
	                    Log.e("qjp", "========stopUpgrade:"+(int) (1.0f*i/(packageNum+2)*100));
	                    return;
	                }
	                // The same frame is written twice with a 50 ms gap between the writes.
	                dev.writeData(dataLen, i, realData);
	                try {
		        		Thread.sleep(50);
		        	} catch (InterruptedException e) {
		        		e.printStackTrace();
		        	}
	                dev.writeData(dataLen, i, realData);
		            // For example, with 5 frames the reports are 0, 20, 40, 60 and 80. The last
		            // report is below 100 because i never reaches packageNum+2.
		            eue.upgradeProgressCallback((int) (1.0f*i/(packageNum+2)*100));
				}
				try {
	        		Thread.sleep(50);
	        	} catch (InterruptedException e) {
	        		e.printStackTrace();
	        	}
			}
		}else {
			Log.e("qjp", "========upgrade dev == null");
		}
		
	}
	
	
	/**
	 * Writes countLong into bytes 4 to 7, most significant byte first, by parsing each pair of its
	 * 8-digit hex form. For example, 40 gives "00000028" and the bytes 00 00 00 28.
	 */
	private void endPackage(byte[] databuf, int countLong) {
		String hexStr = String.format("%08x", countLong);
		databuf[4] = (byte) Integer.parseInt(hexStr.substring(0, 2), 16);
		databuf[5] = (byte) Integer.parseInt(hexStr.substring(2, 4), 16);
		databuf[6] = (byte) Integer.parseInt(hexStr.substring(4, 6), 16);
		databuf[7] = (byte) Integer.parseInt(hexStr.substring(6, 8), 16);
	}

	
	/**
	 * Copies all of new2 into original starting at startIndex. The caller passes at most 16 bytes
	 * at index 4, so the copy stays within the 20-byte frame.
	 */
	private void combineData(byte[] original, byte[] new2, int startIndex){
		int i = startIndex;
		for (int k = 0; k < new2.length; i++, k++) {
			original[i] = new2[k];
		}
	}
	
	/**
	 * Returns the first device whose MAC equals devMac exactly, including case, or null if there
	 * is none.
	 */
	private BtDev findBtDev(String devMac){
		BtDevManager btDevManager = BtDevManager.getInstance();
		List<BtDev> devs = btDevManager.getDevs();
		if (devs != null) {
			for (int i=0;i<devs.size();i++){
				if (devs.get(i).getDevMac().equals(devMac)) {
					return devs.get(i);
				}
			}
		}
		return null;
	}

}
