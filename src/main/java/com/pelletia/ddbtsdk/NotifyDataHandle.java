/*
 * Wraps the native library loaded in the static block: it turns notification bytes from the diaper
 * device into a JSON string and builds command packets to send, logging each packet in hex.
 * getInstance gives one shared instance, and because getJsonWithNotifyData is synchronized, parses
 * on that instance run one at a time.
 */
package com.pelletia.ddbtsdk;

import android.util.Log;

public class NotifyDataHandle {
    private static NotifyDataHandle notifyDataHandle = null;
    public NotifyDataHandle(){

    }

    public static synchronized NotifyDataHandle getInstance(){
        if(notifyDataHandle == null){
            notifyDataHandle = new NotifyDataHandle();
        }
        return notifyDataHandle;
    }

    /**
     * Returns null for null or empty data and when the native call throws; the exception is only
     * logged.
     */
    public synchronized String getJsonWithNotifyData(byte[] data){
        String retJsonString = null;
        if(data!=null && data.length != 0){
            try{
                retJsonString = getDiaperJsonInfo(
                        data,
                        (data == null ? 0 : data.length)
                );
            }catch(Exception e){
                Log.e(GattAttributes.TAG,"#####@@@@@@getDiaperJsonInfo Exception e:"+e.toString()+"######");
            }
        }
        return retJsonString;
    }


    /**
     * Each packet getter passes its arguments unchanged to the native builder and logs the
     * returned bytes before handing them back.
     */
    public byte[] getDiaperDataPacket(int startIndex,int endIndex,int rate){
        byte[] retData = getDataPacket(startIndex,endIndex,rate);
        printData("getDiaperDataPacket", retData);
        return retData;
    }

    public byte[] getDiaperStatePacket(){
        byte[] retData = getStatePacket();
        printData("getDiaperStatePacket", retData);
        return retData;
    }

    public byte[] getDiaperStopNotifyPacket(){
        byte[] retData = getStopNotifyPacket();
        printData("getDiaperStopNotifyPacket", retData);
        return retData;
    }

    /**
     * Formats each byte as two lowercase hex digits followed by '-', so {0x01, (byte)0xAB} logs
     * "fun:01-ab-"; %x prints a negative Byte as unsigned.
     */
    private void printData(String fun,byte[] data){
        String str = fun+":";
        for(int i=0;i<data.length;i++){
            str += String.format("%02x", data[i]);
            str += "-";
        }
        Log.e("qjp", str);
    }

    /**
     * JNI binds these methods by package, class and method name, so renaming or moving the class
     * needs matching native symbols.
     */
    public native String getDiaperJsonInfo(byte[] data,int len) throws Exception;
    public native byte[] getDataPacket(int startIndex,int endIndex,int rate);
    public native byte[] getStatePacket();
    public native byte[] getStopNotifyPacket();

    public native int getImgVer(byte[] data);
    public native int setUpgradeInitData(byte[] imgSrc,int imgVer,int pktNum);
    public native byte[] setUpgradeSendData();

    static{
        // Runs when the class is first loaded, so any use of the class fails with
        // UnsatisfiedLinkError if libddiaper.so is missing for the device's ABI.
        System.loadLibrary("ddiaper");
    }
}
