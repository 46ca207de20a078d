package com.pelletia.ddbtsdk;

/**
 * @Description:判断当前扫描设备的状态
 * 				 遍历Scan设备的状态
 */
public enum BtScanState
{
	/**
	 * Scan phases passed to BtDevManager, each carrying an int code read through getValue.
	 */
	SCANNING_DEV(0x01),//正在扫描设备
	FINISH_SCAN_DEV(0x02),//完成扫描设备
	SCAN_NO_DEV(0x00);//当前未扫描任何设备
	private int state;
	private BtScanState(int state){this.state=state;}
	public int getValue(){return state;}
}
