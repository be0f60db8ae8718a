/*
 * Parses and checks a registration response received as JSON. parseResponse builds a new response
 * object and validates it, requires the header operation Reg, and decodes and validates the final
 * challenge parameters carried inside. It then requires at least one assertion, copies the
 * assertions and has each one parse itself. Every one of these failures throws UAFException 1400.
 * Getters read the parsed response or the copied list, checkServerData reports a server data
 * mismatch as 1491, and hasMatchingAaid is a standalone bit test on its arguments.
 */
package com.priretec.fido.uaf.processor;

import com.priretec.fido.uaf.exception.InvalidException;
import com.priretec.fido.uaf.exception.UAFException;
import com.priretec.fido.uaf.metadata.MetadataStatement;
import com.priretec.fido.uaf.metadata.MetadataTOCJwt;
import com.priretec.fido.uaf.protocol.AAIDList;
import com.priretec.fido.uaf.protocol.AuthenticatorRegistrationAssertion;
import com.priretec.fido.uaf.protocol.FinalChallengeParams;
import com.priretec.fido.uaf.protocol.Policy;
import com.priretec.fido.uaf.protocol.RegistrationResponse;
import com.priretec.fido.uaf.protocol.ServerData;
import com.dalleria.touchen.onepass.sdk.structs.StructStringDecoder;

import java.util.ArrayList;
import java.util.Map;

public class RegResp {
    private RegistrationResponse regResp;
    private FinalChallengeParams fcp;
    private FinalChallengeParams fcpFromServer;
    private Policy serverPolicy;
    private Map<String,MetadataStatement> mStatements;
    private boolean pathValidationOn;
    private boolean channelBindingOn;
    /**
     * Only grows: parseResponse appends through addAssertions without clearing, so reusing an
     * instance keeps earlier assertions.
     */
    private ArrayList<AuthenticatorRegistrationAssertion> assertions;
    
    public RegResp(){
        this.regResp=null;
        this.pathValidationOn=true;
        this.channelBindingOn=true;
        this.assertions=new ArrayList<AuthenticatorRegistrationAssertion>();
    }
    
    public String getAppId() {
        return this.regResp.getHeader().getAppID();
    }
    
    /**
     * Returns 0 on success; the first assertion that fails to parse throws and ends the loop.
     */
    int verifyAssertions() throws UAFException{
        for(int i=0;i<this.assertions.size();i++){
            if(!this.assertions.get(i).parseAssertion())
                throw new UAFException(1400,MetadataTOCJwt.decode(""));
        }
        return 0;
    }
    
    public void parseResponse(String responseString) throws UAFException{
        // A fresh response object per call, so nothing from an earlier parse is read through
        // regResp.
        this.regResp=new RegistrationResponse();
        try
        {
            this.regResp.fromJson2(responseString);
        }
        catch(Exception e)
        {
            throw new UAFException(1400,e.getMessage());
        }
        try
        {
            this.regResp.validate();
        }
        catch(InvalidException e)
        {
            throw new UAFException(1400,e.getMessage());
        }
        // Only a registration operation is accepted. equals is called on the header value, so
        // getOp must be non-null.
        if(!this.regResp.getHeader().getOp().equals("Reg"))
            throw new UAFException(1400, StructStringDecoder.decode(""));
        // The embedded final challenge parameters are decoded separately into fcp, which
        // getChallenge and checkServerData read later.
        String fcpStr = this.regResp.getFcParams();
        this.fcp=new FinalChallengeParams();
        try
        {
            this.fcp.fromJson2(fcpStr);
        }
        catch(Exception e)
        {
            throw new UAFException(1400,e.getMessage());
        }
        try
        {
            this.fcp.validate();
        }
        catch(InvalidException e)
        {
            throw new UAFException(1400,e.getMessage());
        }
        
        // Checks the parsed response directly, so an empty assertion array is rejected before
        // copying.
        if(getAssertionCount()==0)
            throw new UAFException(1400,MetadataTOCJwt.decode(""));
        
        // Copies first, then verifies, so assertions copied before a parse failure remain in the
        // list.
        this.addAssertions(this.regResp.getAssertionArray());
        this.verifyAssertions();
    }
    
    public String getChallenge() {
        return this.fcp.getChallenge();
    }
    
    public void disablePathValidation(){this.pathValidationOn=false;}
    
    public int checkServerData(String serverData, String storedSigCounter) {
        // Uses the challenge from fcp, so parseResponse must have succeeded. The result is 1491 on
        // mismatch and 0 on match.
        ServerData sd = new ServerData(serverData,getChallenge());
        if(!sd.matches(this.regResp.getHeader().getServerData(),storedSigCounter))
            return 1491;
        return 0;
    }
    
    public void setFcpFromServer(FinalChallengeParams fcpFromServer){
        this.fcpFromServer=fcpFromServer;
    }
    
    public FinalChallengeParams getFcp(){
        return this.fcp;
    }
    
    public void setServerPolicy(Policy serverPolicy){
        this.serverPolicy = serverPolicy;
    }
    
    private void addAssertions(AuthenticatorRegistrationAssertion[] assertions){
        for(int i=0;i<assertions.length;i++)
            this.assertions.add(assertions[i]);
    }
    
    public void setMStatements(Map<String,MetadataStatement> mStatements){
        this.mStatements = mStatements;
    }
    
    public int getAssertionCount() {
        return this.regResp.getAssertionArray().length;
    }
    
    public AAIDList getAaidList() {
        // One entry per assertion, taken from its assertion string in list order.
        AAIDList aaidList = new AAIDList();
        for(int i=0;i<this.assertions.size();i++)
            aaidList.addAaid(this.assertions.get(i).getRegAssertionString());
        return aaidList;
    }
    
    public String getHeaderField() {
        return this.regResp.getHeader().getServerData();
    }
    
    // True if any entry masked with targetAAID equals one of the two fixed AAID values
    public boolean hasMatchingAaid(short[] defaultArray,short targetAAID){ 
        // Each short is promoted to int before the AND, so negative values sign-extend. For
        // example, entry 15879 with target -1 gives 15879 and returns true. An empty array returns
        // false.
        for(int i=0;i<defaultArray.length;i++){
            int masked = defaultArray[i] & targetAAID;
            if(masked==15879 || masked==15880) return true;
        }
        return false;
    }

    public boolean hasHeaderField(){
        return (this.regResp.getHeader().getServerData()==null)?false:true;
    }
    public AuthenticatorRegistrationAssertion[] getAssertions(){
        // toArray fills a new array, so changing the returned array leaves the list as it is.
        return this.assertions.toArray(new AuthenticatorRegistrationAssertion[this.assertions.size()]);
    }

    public void disableChannelBinding(){this.channelBindingOn=false;}
}
