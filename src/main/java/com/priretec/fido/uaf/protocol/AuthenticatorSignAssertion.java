/*
 * Carries one authentication assertion. assertionScheme, the Base64 assertion string and the
 * extensions are its JSON content, and parseAssertion decodes the string into an AuthAssertion for
 * the getters that read the signed data, counter, AAID and authenticator version. Public key and
 * its format, sign algorithm, transaction hash list and fchHash are transient slots set by callers
 * and never serialized.
 */
package com.priretec.fido.uaf.protocol;

import com.priretec.fido.uaf.auth.assertion.AuthAssertion;
import com.priretec.fido.uaf.auth.assertion.AuthAssertionDecoder;
import com.priretec.fido.uaf.exception.InvalidException;
import com.priretec.fido.util.Base64Wrapper;
import com.priretec.fido.uaf.util.ObjectCheck;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class AuthenticatorSignAssertion implements UAFObject {


    private String assertionScheme;
    private String assertion;
    private Extension[] exts;
    /**
     * Not marked transient, unlike the fields below; fromJson2 never copies it, so only
     * parseAssertion sets it.
     */
    private AuthAssertion authAssertion;
    private final int assertionMaxSize=4096;
    private final String assertionSchemeName="UAFV1TLV";

    private transient short publicKeyFormat;
    private transient byte[] publicKey;
    private transient byte[][] cachedTRHashList;
    private transient short signAlgorithm;
    private transient byte[] fchHash;

    public void setAssertionScheme(String assertionScheme) {
        this.assertionScheme = assertionScheme;
    }

    public String getAssertion() {
        return assertion;
    }

    public String getAuthAssertionText(){
        // Builds a String from the assertion's AAID bytes using the platform default charset.
        return new String(authAssertion.getAAID());
    }

    public Extension[] getExts() {
        return exts;
    }

    public String getAssertionScheme() {
        return assertionScheme;
    }

    public void setAssertion(String assertion) {
        this.assertion = assertion;
    }

    public String getEncodedAuthAssertionPart(){
        return Base64Wrapper.encodeUrlSafeToString(authAssertion.getSignedData());
    }
    /**
     * Takes URL-safe Base64 and keeps only the decoded bytes.
     */
    public void setPublicKey(String publicKey) {
        this.publicKey = Base64Wrapper.decodeUrlSafeFromString(publicKey);
    }

    public void setExts(Extension[] exts) {
        this.exts = exts;
    }

    public String getAuthAssertionCounter(){
        return String.valueOf(authAssertion.getSignCounter());
    }

    public void setPublicKeyFormat(short publicKeyformat) {
        this.publicKeyFormat = publicKeyformat;
    }

    @Override
    public String toJson10() {
        return GsonHolder.GSON.toJson(this);
    }

    @Override
    public void fromJson2(String json) {
        AuthenticatorSignAssertion auth = GsonHolder.GSON.fromJson(json,this.getClass());
        this.assertionScheme=auth.getAssertionScheme();
        this.assertion=auth.getAssertion();
        this.exts=auth.getExts();
    }
    @Override
    public void validate() throws InvalidException {
        ObjectCheck check = new ObjectCheck(this.getClass().getName());
        check.setObj(assertionScheme);
        check.checkNotNull();
        check.checkNotEmpty();
        check.checkEquals(assertionSchemeName);

        check.setObj(assertion);
        check.checkNotNull();
        check.checkNotEmpty();
        // Same length bound as in registration assertions, applied to the encoded string.
        check.checkMaxLength(assertionMaxSize);
    }

    public void setFchHash(byte[] fchHash){
        this.fchHash=fchHash;
    }
    public void setCachedTRHashList(byte[][]  trHashList){
        this.cachedTRHashList=trHashList;
    }
    public void setSignAlgorithm(short value){
        this.signAlgorithm=value;
    }


    public byte[] getAuthAssertionBytes(){
        return  authAssertion.getSignedData();
    }
    /**
     * Length of the signed-data part only, not of the whole decoded assertion.
     */
    public int getAuthAssertionLength(){
        return  authAssertion.getSignedData().length;
    }
    /**
     * Returns the decoded assertion's authenticator version.
     */
    public short getAuthAssertionIndex(){
        return  authAssertion.getAuthenticatorVersion();
    }

    /**
     * Linear search using arraysEqual: an empty set gives false, and a null entry throws
     * NullPointerException when its length is read.
     */
    private boolean containsArray(byte[][] set, byte[] transactionHash) {

        int size =set.length;
        int i = 0;
        for (i =0; i < size;i++){
            if(arraysEqual(set[i],transactionHash)){
                return true;
            }
        }
        return false;
    }

    private boolean arraysEqual(byte[] a, byte[] b) {

        if(a.length != b.length)return false;


        for(int i=0;i < a.length;i++){
            if(a[i] !=b[i])return false;
        }
        return true;
    }

    /**
     * Catches any Exception from decoding and returns false. authAssertion changes only on
     * success, so a failed call keeps any earlier result.
     */
    public boolean parseAssertion(){

        try {
            byte[] assertionBytes= Base64Wrapper.decodeUrlSafeFromString(assertion);
            this.authAssertion=new AuthAssertionDecoder().decode(assertionBytes);
            return true;

        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Leaves every field unset; assertionScheme is not defaulted to the scheme name that validate
     * requires.
     */
    public AuthenticatorSignAssertion() {
    }


}
