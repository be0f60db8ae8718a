/*
 * Wraps a list of MatchCriteria and converts it to and from JSON as a bare array, not as an object
 * with a criteria field. toJson first copies the list into an array; fromJson parses an array and
 * rebuilds the list through the array constructor.
 */
package com.priretec.fido.uaf.protocol;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

import java.util.ArrayList;

public class AuthCriteria {
    private ArrayList<MatchCriteria> criteria;

    public AuthCriteria(){
        criteria = new ArrayList<MatchCriteria>();
    }

    public void removeCriteria(MatchCriteria criteria){
        this.criteria.remove(criteria);
    }

    public void addCriteria(MatchCriteria criteria){
        this.criteria.add(criteria);
    }

    public MatchCriteria getCriteria(int index){
        return criteria.get(index);
    }

    /**
     * Keeps the caller's list itself, so later changes made by either side are seen by both;
     * getCriteriaList likewise returns the live list.
     */
    public AuthCriteria(ArrayList<MatchCriteria> criteria){
        this.criteria=criteria;
    }

    public int size(){
        return criteria.size();
    }
    public boolean isEmpty(){
        return criteria.isEmpty();
    }
    public AuthCriteria(MatchCriteria[] authCriteria){
        criteria=new ArrayList<MatchCriteria>();
        for (MatchCriteria mc : authCriteria){
            criteria.add(mc);
        }

    }
    public MatchCriteria[] toArray(){
        return criteria.toArray(new MatchCriteria[criteria.size()]);
    }

    public ArrayList<MatchCriteria> getCriteriaList(){
        return criteria;
    }

    public String toJson(){
        MatchCriteria[] authCriteria = this.toArray();
        return GsonHolder.GSON.toJson(authCriteria);
    }
    public static AuthCriteria fromJson(String json){
        MatchCriteria[] authCriteria = GsonHolder.GSON.fromJson(json,MatchCriteria[].class);
        return new AuthCriteria(authCriteria);
    }
}
