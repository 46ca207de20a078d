/*
 * Holds two public strings, mac and data, as one queued record, and toString prints both for
 * logging.
 */
package com.pelletia.ddbtsdk;

public class DiaperData {
	public String mac;
	public String data;
	
	public DiaperData(String mac,String data){
		this.mac = mac;
		this.data = data;
	}

	@Override
	public String toString() {
		return "DiaperData [mac=" + mac + ", data=" + data + "]";
	}
	
}
