/*
 * Bluetooth connection states, each with the integer code that getValue returns.
 */
package com.pelletia.ddbtsdk;

public enum BtConnectState {
	CONNECT_TIMEOUT(0), 
    CONNECTED(1),
    DISCONNECT(2),
    CONNECTING(3);
    
    private int state;
    
    private BtConnectState(int mState){
        this.state = mState;
    }
    
    public int getValue(){
        return this.state;
    }
}
