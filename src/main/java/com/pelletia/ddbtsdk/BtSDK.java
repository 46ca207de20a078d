/*
 * Gives the app one shared object for Bluetooth SDK calls, most of which forward a device MAC to
 * the BtDevManager singleton or go to BtService's static scan control. initSDK reports BLE support
 * by posting a message to BtDev's callback handler. Firmware upgrade runs in order:
 * upgradeFirmwareInit loads the image into firmwareBuff and hands it to NotifyDataHandle. Each
 * continueUpgradeData call sends the next block that NotifyDataHandle produces, and
 * endUpgradeFirmware drops the buffer.
 */
package com.pelletia.ddbtsdk;

import android.os.Bundle;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BtSDK 
{
	private static BtSDK btSDK; 
	/**
	 * Holds the whole firmware image from upgradeFirmwareInit until endUpgradeFirmware sets it
	 * back to null.
	 */
	private byte[] firmwareBuff=null;
	/**
	 * 获取单例对象 获取蓝牙设备在app中的实例对象
	 * 
	 * @return
	 */
	public static BtSDK getInstance() 
	{
		if (btSDK == null) 
		{
			btSDK = new BtSDK();
		}
		return btSDK;
	}
	/**
	 * @Description:退出程序
	 */
	public void exit()
	{
	
	}
	/**
	 * @Description:资源恢复
	 */
	public void resumeSDK()
	{
	
	}
	/**
	 * @Description:初始化蓝牙
	 */
	public void initSDK()
	{
		    // The init result; KEY_SUPPORT_BLE carries whether the device has BLE.
		    Message msgMessage = new Message();
		    // The result reaches the app asynchronously through BtDev.mCallbackHandle, not as a
		    // return value.
		    msgMessage.what = BtDev.MSG_TYPE_INIT_CB;
			Bundle initbundle = new Bundle();
			// BtService.getInstance stays null until the service has run onStartCommand past its
			// checks, so calling this before then throws a NullPointerException.
			if(BtService.getInstance().isSupportBLE())
			{
				initbundle.putBoolean(BtDev.KEY_SUPPORT_BLE, true);
			}
			else
			{
				initbundle.putBoolean(BtDev.KEY_SUPPORT_BLE, false);
			}
			msgMessage.setData(initbundle);
			BtDev.mCallbackHandle.sendMessage(msgMessage);
	}
	/**
	 * @Description:扫描尿布蓝牙 
	 * @param timeout
	 */
	public void startScanDev(int scanDevType,int timeout)
	{
		BtDevManager manager=BtDevManager.getInstance();//蓝牙管理类
		if(manager!=null)
		{
			// Devices that are not connected are dropped first, so after the scan the list holds
			// the connected devices plus the new finds.
			manager.cleanUnConnectDevList();//清除没有连接的尿布蓝牙设备
		}
		// The timeout is in milliseconds and is handed to Handler.postDelayed; 0 or less means the
		// scan does not stop on its own.
		BtService.startScan(timeout);//开启扫描
		
	}
	/**
	 * @Description:停止扫描尿布蓝牙
	 */
	public void stopScanDev()
	{
		BtService.stopScan();//停止扫描
	}
	/**
	 * @Description:连接尿布蓝牙 
	 * @param devMac
	 */
	public void connectDev(final String devMac)
	{
		
		// Each call runs on a new thread, so the caller does not wait for BtDevManager.connectDev
		// to return.
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				//---------------连接当前设备
				BtDevManager devManager=BtDevManager.getInstance();
				devManager.connectDev(devMac);
			}
		}).start();

		
	}
	/**
	 * @Description:获取蓝牙状态
	 * @param devMac
	 */
	public void getStatus(String devMac)
	{
		//----------------获取状态
		BtDevManager devManager=BtDevManager.getInstance();
		devManager.getStatus(devMac);
		
	}
	/**
	 * @Description:设置UTCTIME
	 * @param devMac
	 */
	public void setUTCTime(String devMac)
	{
		
		//----------------同步时间
		BtDevManager devManager=BtDevManager.getInstance();
		devManager.setUTCTime(devMac);
		
	}
	/**
	 * @Description:开始获取数据
	 * @param devMac
	 */
	public void startGetData(String devMac,int startindx,int stopindex,int offline)
	{
		//----------------开始获取数据
		BtDevManager devManager=BtDevManager.getInstance();
		// The indices and the offline flag are passed through unchanged; their meaning is decided
		// by BtDevManager.
		devManager.startGetData(devMac,startindx,stopindex,offline);

	}
	/**
	 * @Description:停止获取数据
	 */
	public void stopGetData(String devMac)
	{
		//----------------停止获取数据
		BtDevManager devManager=BtDevManager.getInstance();
		devManager.stopGetData(devMac);
	}
	/**
	 * @Description:停止SDK，清除所有设备连接
	 */
	public void stopDiaperSDK()
	{
		//----------------清除所有设备连接
		BtDevManager devManager=BtDevManager.getInstance();
		if(devManager!=null)
		{
			// Releasing the manager ends all device connections it holds.
			devManager.release();
		}
		EUExTestObject.getInstance().getServiceContext();
	}
	/**
	 * @Description:获取设备的电池状态
	 */
	public void getBattery(String devMac)
	{
		
		//-----------------获取电池状态
		BtDevManager devManager=BtDevManager.getInstance();
		devManager.getBattery(devMac);
	}
	//------------------升级固件--------------------------------
	/**
	 * @Description:获取设备的版本号
	 * @param devMac
	 */
	public void getFirmwareVersion(String devMac)
	{
		//-----------------获取固件版本号的数值-----------------
		BtDevManager devManager=BtDevManager.getInstance();
		devManager.getFirmwareVersion(devMac);
	}
	/**
	 * @Description:升级固件初始化
	 * @param fis 固件
	 * @param startnum 固件初始化地址
	 * @return 升级初始化的结果
	 */
	public int upgradeFirmwareInit(InputStream fis,int startnum)
	{
		// Stays 0 when the stream is empty or a read fails, so 0 covers those cases as well as
		// whatever NotifyDataHandle returns.
		int responseState=0;//反馈初始化是否成功
		int filelength=0;
		ByteArrayOutputStream whole=new ByteArrayOutputStream();
		try
		{
			// The stream is read to its end: available() and a single read can both fall short of
			// the firmware's size.
			byte[] chunk=new byte[1024];
			// Example: a 2500-byte image arrives in reads of at most 1024 bytes each, such as
			// 1024, 1024 and 452, until read returns -1.
			for(int len;(len=fis.read(chunk))!=-1;){whole.write(chunk,0,len);}
			filelength=whole.size();//检测文件的长度
			firmwareBuff=whole.toByteArray();
			if (filelength>0)
			{
				//-----处理传递过来的数据
				responseState=NotifyDataHandle.getInstance().setUpgradeInitData(firmwareBuff,filelength,startnum);
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// The stream is closed whether or not reading succeeded, so the caller must not
				// reuse it.
				if(fis!=null){fis.close();fis=null;}
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
		}		
		return responseState;
	}
	/**
	 * @Description:升级固件
	 * @param devMac
	 * @return
	 */
	public boolean continueUpgradeData(String devMac)
	{
		// Each call must follow a successful upgradeFirmwareInit, and the block returned here goes
		// straight to the device.
		byte[] data=NotifyDataHandle.getInstance().setUpgradeSendData();
		return BtDevManager.getInstance().loopUpgradeFirmware(devMac,data);
	}
	//------------------获取固件的版本号-------------------------------
	/**
	 * @Description:获取固件的版本号
	 * @param firmware
	 * @return
	 */
	public int getImgVer(InputStream firmware)
	{
		int result=-1;
		byte[] headbyte=new byte[10];//获取文件头部的信息
		try
		{
			// A single read into the 10-byte buffer may fill fewer bytes; an empty stream or an
			// IOException gives -1, and the stream is left open.
			if (firmware.read(headbyte)!=-1)
			{
				result=NotifyDataHandle.getInstance().getImgVer(headbyte);
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * @Description:清除设备的数据
	 */
	public boolean cleanDeviceData(String devMac)
	{
		//------------------清除设备数据-----------------------
		BtDevManager devManager=BtDevManager.getInstance();
		return devManager.cleanDeviceData(devMac);
	}
	/**
	 * @Description:结束在线升级
	 */
	public void endUpgradeFirmware()
	{
		//---------------------固件升级完成-----------------------------
		firmwareBuff=null;
	}
	/**
	 * @Description:获取flash的总数目
	 */
	public void getFlashCount(String devMac)
	{
		//------------------获取flash的总数目------------------------
		BtDevManager.getInstance().getFlashCount(devMac);
	}
	/**
	 * @Description:开始测试
	 * @param devMac
	 * @param step
	 */
	public void startTest(String devMac,int step)
	{
		//-----------------开始测试----------------------
		BtDevManager devManager=BtDevManager.getInstance();
		devManager.startTest(devMac,step);
	}
}
