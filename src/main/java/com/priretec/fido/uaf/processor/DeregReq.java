/*
 * Holds a deregistration request. parseRequest fills it from JSON and maps any failure to code
 * 1400. validateAndGetAuthenticators validates the request before handing out its authenticator
 * list. getRequest and getDeregistrationRequest return the same held object.
 */
package com.priretec.fido.uaf.processor;

import com.priretec.fido.uaf.exception.InvalidException;
import com.priretec.fido.uaf.exception.UAFException;
import com.priretec.fido.uaf.protocol.DeregisterAuthenticator;
import com.priretec.fido.uaf.protocol.DeregistrationRequest;

public class DeregReq {
    private DeregistrationRequest deregReq;
    
    public DeregReq(){
        this.deregReq=new DeregistrationRequest();
    }
    
    public DeregistrationRequest getRequest() {
        return this.deregReq;
    }
    
    public String getAppId() {
        return this.deregReq.getHeader().getAppID();
    }
    
    public DeregisterAuthenticator[] getAuthenticatorsArray() {
        return this.deregReq.getAuthenticators();
    }
    
    public DeregistrationRequest getDeregistrationRequest() {
        return this.deregReq;
    }
    
    public void parseRequest(String requestString) throws UAFException{
        try
        {
            this.deregReq.fromJson2(requestString);
        }
        catch(Exception e)
        {
            throw new UAFException(1400,e.getMessage());
        }
    }
    
    /**
     * Validation errors propagate as InvalidException rather than being wrapped as in
     * parseRequest. getAuthenticatorsArray returns the same list without validating.
     */
    public DeregisterAuthenticator[] validateAndGetAuthenticators() throws InvalidException{
        this.deregReq.validate();
        return this.deregReq.getAuthenticators();
    }
}
