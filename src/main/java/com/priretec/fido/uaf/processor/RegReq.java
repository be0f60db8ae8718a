/*
 * Turns an incoming registration request into the data the client needs to answer it. parseRequest
 * fills the held request from JSON, and setTrustedFacets and setAuthInfos supply the allowed facet
 * list and the available authenticators. prepare validates the request, matches the policy, checks
 * the calling facet and builds the final challenge parameters JSON kept for getFcp. The matching
 * result is returned only if the facet checks pass. A static XOR helper with alias methods uses
 * its own pair of constants.
 */
package com.priretec.fido.uaf.processor;

import com.priretec.fido.uaf.exception.InvalidException;
import com.priretec.fido.uaf.exception.UAFException;
import com.priretec.fido.uaf.protocol.AuthenticatorInfo;
import com.priretec.fido.uaf.protocol.ChannelBinding;
import com.priretec.fido.uaf.protocol.FinalChallengeParams;
import com.priretec.fido.uaf.protocol.Policy;
import com.priretec.fido.uaf.protocol.RegistrationRequest;
import com.priretec.fido.uaf.protocol.TrustedFacets;

public class RegReq {
    private RegistrationRequest regReq;
    private String fcp;
    private TrustedFacets trustedFacets;
    private AuthenticatorInfo[] authInfos;
    /**
     * True only when a non-null facet string failed to parse, so prepare can reject it instead of
     * treating the list as absent.
     */
    private boolean trustedFacetsUnreadable = false;
    
    public RegReq(){
        this.regReq=new RegistrationRequest();
    }
    
    public String getFcp() {
        return this.fcp;
    }
    
    public void setTrustedFacets(String trustedFacetsStr) {
        try {
            this.trustedFacets = TrustedFacets.fromJson(trustedFacetsStr);
            this.trustedFacetsUnreadable = false;
        } catch (UAFException e) {
            this.trustedFacets = null;
            // Null input means no facet restriction; any other input that cannot be parsed makes
            // prepare throw -14.
            this.trustedFacetsUnreadable = (trustedFacetsStr != null);
            e.printStackTrace();
        }
    }
    
    public String getHeaderValue() {
        return this.regReq.getHeader().getOp();
    }
    
    public void parseRequest(String requestString) throws UAFException{
        try
        {
            this.regReq.fromJson2(requestString);
        }
        catch(Exception e)
        {
            // Any parse failure is reported as code 1400 carrying the original message.
            throw new UAFException(1400,e.getMessage());
        }
    }

    public String getChallenge() {
        return this.regReq.getChallenge();
    }
    
    // Undoes the alternating XOR mask, working from the last character backwards
    public static String reverseMask(String str){
        // The last character uses 0x6b and the one before it uses 0x5a, alternating backwards. For
        // length 3 this gives 0x6b at index 2, 0x5a at index 1 and 0x6b at index 0. An empty
        // string returns empty.
        char test[] = new char[str.length()];
        for (int i=test.length-1; i>=0; i-=2){
            test[i] = (char) (str.charAt(i) ^ 0x6b);
            // Stops an odd-length input at index 0 instead of reading index -1.
            if (i-1 < 0) break;
            test[i-1] = (char) (str.charAt(i-1) ^ 0x5a);
        }
        return new String(test);
    }
    
    public void setAuthInfos(AuthenticatorInfo[] infoList) {
    	AuthenticatorInfo[] modifiedObject = new AuthenticatorInfo[infoList.length];
        this.authInfos = infoList;
    }
    
    public String getAppId() {
        return this.regReq.getHeader().getAppID();
    }
    
    public Policy getPolicy() {
        return this.regReq.getPolicy();
    }
    
    public RegistrationRequest getRegistrationRequest() {
        return this.regReq;
    }
    
    public AuthenticatorInfo[][] prepare(String facetID, String channelBinding) throws InvalidException, UAFException{
        // Validation comes first, then policy matching, and only then the facet checks. A facet
        // rejection therefore still runs match but discards its result.
        this.regReq.validate();
        AuthenticatorInfo[][] ret = null;
        Policy policy = this.regReq.getPolicy();
        
        // Matches against whatever setAuthInfos last stored.
        ret=policy.match(this.authInfos);

        if(this.trustedFacetsUnreadable)throw new UAFException(-14);
        if(this.trustedFacets!=null && (!this.trustedFacets.containsId(facetID)))throw new UAFException(-14);
        ChannelBinding cb = new ChannelBinding();
        if (channelBinding!=null) cb.fromJson2(channelBinding);
        FinalChallengeParams fcp = new FinalChallengeParams();
        String appId=this.regReq.getHeader().getAppID();
        // With no app id in the header, the facet id stands in for it.
        if(appId!=null)
            fcp.setAppID(appId);
        else
            fcp.setAppID(facetID);  
        fcp.setChallenge(this.regReq.getChallenge());
        fcp.setFacetID(facetID);
        fcp.setChannelBinding(cb);
        // The JSON is stored for getFcp only when both facet checks have passed.
        this.fcp=fcp.toJson10();
        
        return ret;
    }

    /**
     * A pure alias of reverseMask.
     */
    public static String decode(String s) {
        return reverseMask(s);
    }

    public static String d(String s) {
        return reverseMask(s);
    }

    public static String unscramble(String s) {
        return reverseMask(s);
    }

    public static String decodeString(String s) {
        return reverseMask(s);
    }

    public static String decodeText(String s) {
        return reverseMask(s);
    }

    public static String unmaskString(String s) {
        return reverseMask(s);
    }
}
