/*
 * Keeps an ordered, growable list of AAID strings, filled through the constructors or the add
 * methods and read back by index, by size or as an array. Duplicates and nulls are stored as
 * given.
 */
package com.priretec.fido.uaf.protocol;

import java.util.ArrayList;

public class AAIDList {

    private ArrayList<String> aaidList;

    public AAIDList(){
        aaidList = new ArrayList<String>();
    }

    public void removeAaid(String aaid){
        // Removes only the first entry equal to aaid; the list is left unchanged if nothing
        // matches.
        aaidList.remove(aaid);
    }

    public void addAaid(String aaid){
        aaidList.add(aaid);
    }

    public void addAaids(String[] aaids){
        for (int i =0; i < aaids.length; i++){
            addAaid(aaids[i]);
        }
    }

    public AAIDList(String[] aaids){
        aaidList=new ArrayList<String>();
        for (int i =0; i < aaids.length; i++){
            aaidList.add(aaids[i]);
        }
    }

    public String getAaid(int index){
        return aaidList.get(index);
    }
    public int size(){
        return aaidList.size();
    }
    public boolean isEmpty(){
        return aaidList.isEmpty();
    }
    public String[] toArray(){
        return aaidList.toArray(new String[aaidList.size()]);
    }

}
