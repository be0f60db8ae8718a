/*
 * Models an authentication response: the op is preset to "Auth", the final challenge parameters
 * are kept as a string, and authenticator sign assertions collect in a list. validate requires a
 * header, a non-empty fcParams and at least one assertion, then validates each assertion in list
 * order. As with the request, the JSON form is a one-element array.
 */
package com.priretec.fido.uaf.protocol;

import com.priretec.fido.uaf.auth.common.AuthException;
import com.priretec.fido.uaf.auth.crypto.CryptoHelper;
import com.priretec.fido.uaf.exception.InvalidException;
import com.priretec.fido.uaf.util.ObjectCheck;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

import java.util.ArrayList;

public class AuthenticationResponse implements UAFObject {

    private OperationHeader header;
    private String fcParams;
    private ArrayList<AuthenticatorSignAssertion> assertions;

    public AuthenticationResponse() {
        header=new OperationHeader();
        header.setOp("Auth");
        assertions=new ArrayList<AuthenticatorSignAssertion>();
    }

    public String getFcParams() {
        return fcParams;
    }
    public String getFcParamsValue(){
        return fcParams;
    }
    /**
     * Returns a new array, so changes to it do not affect the list.
     */
    public AuthenticatorSignAssertion[] toAssertionArray(){
        return assertions.toArray( new AuthenticatorSignAssertion[assertions.size()]);
    }

    public void setOperation(String op){
        header.setAppID(op);
    }
    public void setFcParams(String fcParams) {
        this.fcParams = fcParams;
    }

    public ArrayList<AuthenticatorSignAssertion> getAssertions() {
        return assertions;
    }


    /**
     * Appends in array order; a null array throws NullPointerException, while null elements are
     * stored as they are.
     */
    public void addAssertions(AuthenticatorSignAssertion[] newAssertions){
        for (int i =0; i < newAssertions.length; i++){
            assertions.add(newAssertions[i]);
        }
    }

    public void addAssertion(AuthenticatorSignAssertion assertion){
        assertions.add(assertion);
    }

    @Override
    public void validate() throws InvalidException {
        ObjectCheck check = new ObjectCheck(this.getClass().getName());
        check.setObj(header);
        check.checkNotNull();
        header.validate();

        check.setObj(fcParams);
        check.checkNotNull();
        check.checkNotEmpty();

        // An empty list fails with code -10 before any assertion is inspected.
        if(assertions.size() == 0)
            throw new InvalidException(-10, this.getClass().getName());

        for (int i =0;i<assertions.size();i++){
            assertions.get(i).validate();

        }

    }

    public OperationHeader getHeader() {
        return header;
    }

    public void setHeader(OperationHeader header) {
        this.header = header;
    }

    /**
     * Hashes fcParams encoded in the platform default charset through CryptoHelper. Returns null
     * if hashing throws AuthException, and throws NullPointerException if fcParams is null.
     */
    public byte[] digestFcParams() {
        byte[] hashedFcParams = null;
        try {
            hashedFcParams =  (CryptoHelper.hash(fcParams.getBytes()));
        } catch (AuthException e) {
            e.printStackTrace();
        }
        return hashedFcParams;
    }

    @Override
    public String toJson10(){
        AuthenticationResponse[] me = {this};
        return GsonHolder.GSON.toJson(me);
    }
    @Override
    public void fromJson2(String json){
        AuthenticationResponse res = GsonHolder.GSON.fromJson(json,AuthenticationResponse[].class)[0];
        this.header=res.getHeader();
        this.fcParams=res.getFcParams();
        // Replaces the list wholesale, so any assertions added before this call are dropped.
        this.assertions=res.getAssertions();
    }



}
