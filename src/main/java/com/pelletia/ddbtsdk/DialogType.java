/*
 * Kinds of tip dialog, each carrying a fixed int code from 0 to 5, which getValue returns in
 * declaration order.
 */
package com.pelletia.ddbtsdk;

public enum DialogType {
	DIALOGTYPE_MALE(0), 
	DIALOGTYPE_FEMALE(1), 	
	DIALOGTYPE_BATTERY(2),
	DIALOGTYPE_UNKNOWN(3),
	DIALOGTYPE_OLD_MALE(4),
	DIALOGTYPE_OLD_FEMALE(5);
	private int dialogType;
	
	private DialogType(int mType){
		this.dialogType = mType;
	}
	
	public int getValue(){
		return dialogType;
	}
}
