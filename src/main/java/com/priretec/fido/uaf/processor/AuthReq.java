/*
 * Turns an incoming authentication request into the pieces the client needs to answer it.
 * parseRequest fills the held request from JSON, and setTrustedFacets and setAuthInfos supply the
 * allowed facet list and the available authenticators. prepare must follow parseRequest: it
 * validates the request, checks the caller's facet, builds the final challenge parameters JSON
 * kept for getFcp, and then matches the policy against the authenticators.
 */
package com.priretec.fido.uaf.processor;

import com.priretec.fido.uaf.exception.InvalidException;
import com.priretec.fido.uaf.exception.UAFException;
import com.priretec.fido.uaf.protocol.AuthenticationRequest;
import com.priretec.fido.uaf.protocol.AuthenticatorInfo;
import com.priretec.fido.uaf.protocol.ChannelBinding;
import com.priretec.fido.uaf.protocol.FinalChallengeParams;
import com.priretec.fido.uaf.protocol.Policy;
import com.priretec.fido.uaf.protocol.TrustedFacets;

public class AuthReq {
    private AuthenticationRequest authReq;
    private String fcp;
    private TrustedFacets trustedFacets;
    private AuthenticatorInfo[] authInfos = null;
    /**
     * Distinguishes an absent facet list, which allows any facet, from one that was given but
     * failed to parse, which must make prepare fail.
     */
    private boolean trustedFacetsUnreadable = false;
    
    public AuthReq(){
        this.authReq=new AuthenticationRequest();
    }    
    
    public String getAppId() {
        return this.authReq.getHeader().getAppID();
    }
    
    public void setTrustedFacets(String trustedFacetsStr) {
        try {
            this.trustedFacets = TrustedFacets.fromJson(trustedFacetsStr);
            this.trustedFacetsUnreadable = false;
        } catch (UAFException e) {
            this.trustedFacets = null;
            // Null input leaves the flag false and so imposes no restriction. Any other input that
            // fails to parse is marked unreadable, and prepare then throws -14.
            this.trustedFacetsUnreadable = (trustedFacetsStr != null);
            e.printStackTrace();
        }
    }
    
    public AuthenticationRequest getRequest() {
        return this.authReq;
    }
    
    public String getFcp() {
        return this.fcp;
    }
    
    public void setAuthInfos(AuthenticatorInfo[] infoList) {
        this.authInfos = infoList;
    }
    
    public String getChallenge() {
        return this.authReq.getChallenge();
    }
    
    public String getHeaderValue() {
        return this.authReq.getHeader().getOp();
    }
    
    public Policy getPolicy() {
        return this.authReq.getPolicy();
    }
    
    public boolean isUserEnrolled() {
        return this.authReq.getPolicy().isUserEnrolled();
    }
    
    public void parseRequest(String requestString) throws UAFException{
        try{
            this.authReq.fromJson2(requestString);
        }
        catch(Exception e){
            // Any failure, checked or not, is reported as code 1400 carrying the original message.
            throw new UAFException(1400,e.getMessage());
        }
    }
    
    public AuthenticatorInfo[][] prepare(String facetID, String channelBinding) throws InvalidException, UAFException{
        this.authReq.validate();
        // Validation runs first, so a malformed request fails before the facet checks.
        if(this.trustedFacetsUnreadable)throw new UAFException(-14);
        // With no list every facet passes; with a list, the facet id must be present.
        if(this.trustedFacets!=null && (!this.trustedFacets.containsId(facetID)))throw new UAFException(-14);
        
        ChannelBinding cb = new ChannelBinding();
        if (channelBinding!=null) cb.fromJson2(channelBinding);
        
        FinalChallengeParams fcp = new FinalChallengeParams();
        String appId=this.authReq.getHeader().getAppID(); 
        // When the header has no app id, the facet id is used in its place.
        if(appId!=null)
            fcp.setAppID(appId);
        else
            fcp.setAppID(facetID);  
        fcp.setChallenge(this.authReq.getChallenge());
        fcp.setFacetID(facetID);
        fcp.setChannelBinding(cb);
        
        // The serialised parameters are stored before policy matching, so getFcp has a value even
        // when prepare returns null below.
        this.fcp=fcp.toJson10();
        
        Policy policy = this.authReq.getPolicy();
        if(policy.getAccepted()==null) return null;//nothing to match
        return policy.match(this.authInfos);
    }
}
