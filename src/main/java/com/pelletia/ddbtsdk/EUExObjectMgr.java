/*
 * Keeps a list of live EUExTestObject instances, giving each one a tag from a counter when it is
 * pushed and removing it by tag match when it is destroyed.
 */
package com.pelletia.ddbtsdk;

import java.util.ArrayList;

public class EUExObjectMgr {
    private static EUExObjectMgr euExObjectMgr = null;
    private ArrayList<EUExTestObject> objs;
    /**
     * Last tag handed out; release resets it, so tags start again at 1 after a release.
     */
    private int objIndexSum;

    public EUExObjectMgr(){
        objs = new ArrayList<EUExTestObject>();
        objIndexSum = 0;
    }

    public static EUExObjectMgr getInstance(){
        if(euExObjectMgr == null){
            euExObjectMgr = new EUExObjectMgr();
        }
        return euExObjectMgr;
    }

    /**
     * Null is ignored. Pushing A then B gives tags 1 and 2; destroying A and then pushing C gives
     * C tag 3.
     */
    public void pushObject(EUExTestObject obj){
        if(obj != null){
            objIndexSum++;
            obj.setObjTag(objIndexSum);
            objs.add(obj);
        }
    }

    /**
     * Matches by tag rather than by identity, removes only the first match and returns null in
     * every path.
     */
    public EUExTestObject destroyObject(EUExTestObject obj){
        if(objs.size()>0 && obj != null){
            int index = -1;
            for(int i=0;i<objs.size();i++){
                if(objs.get(i).getObjTag() == obj.getObjTag()){
                    index = i;
                    break;
                }
            }
            // objIndexSum only grows, so a new object never takes the tag of one still alive.
            if(index != -1){
                objs.remove(index);
            }
            return null;
        }else{
            return null;
        }
    }

    public void release(){
        objs.clear();
        objIndexSum = 0;
    }

    public int getExistObjCount(){
        return objs.size();
    }
}
