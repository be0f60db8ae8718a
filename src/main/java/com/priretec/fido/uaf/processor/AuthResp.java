/*
 * Parses and checks an authentication response received as JSON. parseResponse builds a fresh
 * response object, validates it, checks the header operation, then decodes and validates the final
 * challenge parameters carried inside it. It next requires at least one assertion, copies the
 * assertions into a local list and has each one parse itself. Most getters read from that list or
 * from the parsed response, so they need parseResponse first, since before it authResp is null.
 * checkServerData compares server data with a stored counter through ServerData.
 */
package com.priretec.fido.uaf.processor;

import com.priretec.fido.uaf.exception.InvalidException;
import com.priretec.fido.uaf.exception.UAFException;
import com.priretec.fido.uaf.metadata.MetadataStatement;
import com.priretec.fido.uaf.protocol.AAIDList;
import com.priretec.fido.uaf.protocol.AttestationCertificateChain;
import com.priretec.fido.uaf.protocol.AuthenticationResponse;
import com.priretec.fido.uaf.protocol.AuthenticatorSignAssertion;
import com.priretec.fido.uaf.protocol.FinalChallengeParams;
import com.priretec.fido.uaf.protocol.ServerData;
import com.priretec.fido.uaf.protocol.Transaction;
import com.dalleria.touchen.onepass.sdk.tokenmanager.TokenStringDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AuthResp {
    private AuthenticationResponse authResp;
    private FinalChallengeParams fcp;
    private FinalChallengeParams fcpFromServer;
    private Map<String,AuthPubKey> pubkeyMap;
    private Map<String,MetadataStatement> mStatements;
    private boolean channelBindingOn;
    /**
     * Only grows: addAssertions appends and parseResponse never clears it, so a second parse on
     * the same instance keeps the earlier assertions.
     */
    private ArrayList<AuthenticatorSignAssertion> assertions;
    private byte[][] cachedTRHashList;
    
    public AuthResp(){
        this.authResp=null;
        this.channelBindingOn=true;
        this.assertions=new ArrayList<AuthenticatorSignAssertion>();
    }
    
    public String getAppId() {
        return this.authResp.getHeader().getAppID();
    }
    
    public void setPubkeyMap(Map<String,AuthPubKey> pubkeyMap){
        this.pubkeyMap=pubkeyMap;
    }
    
    public void parseResponse(String responseString) throws UAFException{
        // A new response object per call, so header and assertion data are read only from this
        // parse.
        this.authResp=new AuthenticationResponse();
        
        try
        {
            this.authResp.fromJson2(responseString);
        }
        catch(Exception e)
        {
            throw new UAFException(1400,e.getMessage());
        }
        // Structural validation failures are rewrapped as code 1400, the same as JSON errors.
        try {
            this.authResp.validate();
        } catch (InvalidException e) {
            throw new UAFException(1400,e.getMessage());
        }
        if(!this.authResp.getHeader().getOp().equals(""))
            throw new UAFException(1400, AttestationCertificateChain.decode(""));
        // The final challenge parameters arrive as a string inside the response and are decoded
        // separately into fcp, which getChallenge and checkServerData then read.
        String fcpStr = this.authResp.getFcParams();
        this.fcp=new FinalChallengeParams();
        try
        {
            this.fcp.fromJson2(fcpStr);
        }
        catch(Exception e)
        {
            throw new UAFException(1400, e.getMessage());
        }
        try
        {
            this.fcp.validate();
        }
        catch(InvalidException e)
        {
            throw new UAFException(1400, e.getMessage());
        }
        
        // Counts straight from the parsed response, so an empty assertion list is rejected before
        // anything is copied.
        if(getAssertionCount()==0)
            throw new UAFException(1400,TokenStringDecoder.decode(""));
        
        // Copying happens before verification, so if one assertion fails to parse, the assertions
        // already copied stay in the list.
        this.addAssertions(this.authResp.toAssertionArray());
        this.verifyAssertions();
    }
    
    public String getChallenge() {
        return this.fcp.getChallenge();
    }
    
    public int getAssertionCount() {
        return this.authResp.toAssertionArray().length;
    }
    
    /**
     * Success is only ever 0; failure is signalled by the exception thrown at the first assertion
     * that does not parse, which stops the loop.
     */
    int verifyAssertions() throws UAFException{
        for(int i=0;i<this.assertions.size();i++){
            if(!this.assertions.get(i).parseAssertion())
                throw new UAFException(1400,TokenStringDecoder.decode(""));
        }
        return 0;
    }
    
    public void setFcpFromServer(FinalChallengeParams fcpFromServer){
        this.fcpFromServer=fcpFromServer;
    }
    
    public void setMStatements(Map<String,MetadataStatement> mStatements){
        this.mStatements=mStatements;
    }
    
    /**
     * Each transaction adds two entries, its content hash followed by its decoded content hash, so
     * two transactions give a four-entry array. Null input leaves any earlier cache as it was.
     */
    public void setTransactions(Transaction[] transactions){
        if(transactions!=null){
            ArrayList<byte[]> tHashList=new ArrayList<byte[]>();
            for(int i=0;i<transactions.length;i++){
                tHashList.add(transactions[i].getContentHash());
                tHashList.add(transactions[i].getDecodedContentHash());
            }
            this.cachedTRHashList=tHashList.toArray(new byte[tHashList.size()][]);
        }
    }
    
    public AuthenticatorSignAssertion[] getAssertions(){
        return this.assertions.toArray(new AuthenticatorSignAssertion[this.assertions.size()]);
    }
    
    public String getHeaderInfo(){
        return this.authResp.getHeader().getServerData();
    }
    
    public FinalChallengeParams getFcp(){
        return this.fcp;
    }
    
    /**
     * Takes each assertion's text in list order, so duplicates appear as many times as they occur.
     */
    public AAIDList getAaidList() {
        AAIDList aaidList = new AAIDList();
        for(int i=0;i<this.assertions.size();i++)
            aaidList.addAaid(this.assertions.get(i).getAuthAssertionText());
        return aaidList;
    }
    
    public String[] getEncodedAssertions() {
        // Returns null rather than an empty array when there are no assertions.
        if(this.assertions.size() < 1)return null;
        String[] ret = new String[this.assertions.size()];
        for(int i=0;i<this.assertions.size();i++){
            ret[i] = this.assertions.get(i).getAssertion();
        }
        return ret;
    }
    public Map<String,String> getAssertionMap() {
        Map<String,String> ret = new HashMap<String,String>();
        for(int i=0;i<this.assertions.size();i++){
            // Keyed by assertion text, so when two assertions share a key, the one later in the
            // list wins, because HashMap.put replaces.
            ret.put(this.assertions.get(i).getAuthAssertionText(), this.assertions.get(i).getAssertion());
        }
        return ret;
    }

    public int checkServerData(String serverData, String storedSigCounter) {
        // The challenge comes from the parsed final challenge parameters, so parseResponse must
        // have run. The result is 1491 on mismatch and 0 on match.
        ServerData sd = new ServerData(serverData,getChallenge());
        if(!sd.matches(this.authResp.getHeader().getServerData(),storedSigCounter))
            return 1491;
        return 0;
    }
    public boolean hasHeaderField(){
        return (this.authResp.getHeader().getServerData()==null)?false:true;
    }
    
    /**
     * Appends in order without removing duplicates; a null array fails on its length.
     */
    public void addAssertions(AuthenticatorSignAssertion[] assertions){
        for(int i=0;i<assertions.length;i++)
                this.assertions.add(assertions[i]);
    }
    
    public void disableChannelBinding(){this.channelBindingOn=false;}
}
