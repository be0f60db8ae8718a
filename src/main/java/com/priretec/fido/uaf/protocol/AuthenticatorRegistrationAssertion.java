/*
 * Carries one registration assertion: assertionScheme and the URL-safe Base64 assertion string
 * travel in JSON, while the decoded RegAssertion and fchHash are transient and never serialized.
 * Callers must call parseAssertion and get true before using any getter that reads regAssertion,
 * because those getters dereference it and throw NullPointerException otherwise. validate checks
 * only the JSON-level fields and does not decode the assertion.
 */
package com.priretec.fido.uaf.protocol;

import com.priretec.fido.uaf.auth.assertion.RegAssertion;
import com.priretec.fido.uaf.auth.assertion.RegAssertionDecoder;
import com.priretec.fido.uaf.exception.InvalidException;
import com.priretec.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import com.priretec.fido.util.Base64Wrapper;
import com.priretec.fido.uaf.util.ObjectCheck;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class AuthenticatorRegistrationAssertion implements UAFObject {
    private String assertionScheme;
    private String assertion;
    private DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics;
    private Extension[] exts;
    /**
     * Set only by parseAssertion; because it is transient, a parsed or newly built object starts
     * with it null.
     */
    private transient  RegAssertion regAssertion;
    private transient byte[] fchHash;

    /**
     * Limit passed to validate's maximum-length check on the Base64 assertion string.
     */
    private final int assertionMaxSize=4096;
    private final int highRegCounter=1000;


    public void setAssertion(String assertion) {
        this.assertion = assertion;
    }

    public void setAssertionScheme(String assertionScheme) {
        this.assertionScheme = assertionScheme;
    }

    public String getEncodedAttestationData() {
        return Base64Wrapper.encodeUrlSafeToString(regAssertion.getAttestationData());
    }

    public String getEncodedKeyHandle() {
        return Base64Wrapper.encodeUrlSafeToString(regAssertion.getKeyHandle());
    }

    @Override
    public String toJson10() {
        return GsonHolder.GSON.toJson(this);
    }

    @Override
    public void fromJson2(String json) {
        // Only the four serialized fields are copied and regAssertion is not rebuilt, so
        // parseAssertion must run again after this.
        AuthenticatorRegistrationAssertion auth = GsonHolder.GSON.fromJson(json,this.getClass());
        this.assertionScheme=auth.getAssertionScheme();
        this.assertion=auth.getAssertion();
        this.tcDisplayPNGCharacteristics=auth.getTcDisplayPNGCharacteristics();
        this.exts=auth.getExts();
    }

    public String getAssertion() {
        return assertion;
    }

    /**
     * Catches every Exception from Base64 decoding or RegAssertionDecoder and returns false. The
     * field is assigned only after decode returns, so a failure leaves any earlier regAssertion in
     * place.
     */
    public boolean parseAssertion(){

        try {
            byte[] assertionBytes= Base64Wrapper.decodeUrlSafeFromString(assertion);
            this.regAssertion=new RegAssertionDecoder().decode(assertionBytes);
            return true;

        } catch (Exception e) {
            return false;
        }
    }

    public String getAttestationCertificateChain(){
        // Re-encodes each certificate of the decoded chain as URL-safe Base64 and returns
        // AttestationCertificateChain's JSON form.
        AttestationCertificateChain ac = new AttestationCertificateChain(regAssertion.getCertificateChain());
        return ac.toJson();

    }


    public String getTcDisplayPNGCharacteristicsString() {
        // Returns null when no descriptors were set, so callers must handle a missing value rather
        // than an empty JSON list.
        if(this.tcDisplayPNGCharacteristics != null) {
            DisplayPNGCharacteristicsDescriptors descriptors = new DisplayPNGCharacteristicsDescriptors();
            descriptors.setDisplayPNGCharacteristicsDescriptors(tcDisplayPNGCharacteristics);
            return descriptors.toJson();
        }
        return null;
    }


    public AuthenticatorRegistrationAssertion() {
    }
    public String getAssertionScheme() {
        return assertionScheme;
    }

    public String getRegAssertionCounter(){
        return String.valueOf(regAssertion.getCounter());
    }
    public String getRegAssertionString(){
        // Decodes the text bytes with the platform default charset.
        return  new String(regAssertion.getTextBytes());
    }

    public short getRegAssertionStatus(){
        return  regAssertion.getStatus();
    }

    public short getRegAssertionType(){
        return  regAssertion.getType();
    }


    /**
     * Compares byte by byte: a null argument throws NullPointerException, and two empty arrays
     * compare equal.
     */
    private boolean arraysEqual(byte[] a, byte[] b) {

        if(a.length != b.length)return false;


        for(int i=0;i < a.length;i++){
            if(a[i] !=b[i])return false;
        }
        return true;
    }
    public int getRegAssertionSize(){
        return  regAssertion.getSize();
    }

    @Override
    public void validate() throws InvalidException {
        ObjectCheck check = new ObjectCheck(this.getClass().getName());
        check.setObj(assertionScheme);
        check.checkNotNull();
        check.checkNotEmpty();
        check.checkEquals("UAFV1TLV");

        check.setObj(assertion);
        check.checkNotNull();
        check.checkNotEmpty();
        check.checkMaxLength(assertionMaxSize);

    }

    public DisplayPNGCharacteristicsDescriptor[] getTcDisplayPNGCharacteristics() {
        return tcDisplayPNGCharacteristics;
    }

    public void setTcDisplayPNGCharacteristics(DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics) {
        this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
    }

    public byte[] getRegAssertionBytes(){
        return  regAssertion.getBytes();
    }

    public int getRegAssertionOffset(){
        return  regAssertion.getOffset();
    }
    public short getRegAssertionIndex(){
        return regAssertion.getIndex();
    }

    public byte[][] getCertificateChainBytes() {
        return regAssertion.getCertificateChain();
    }

    public Extension[] getExts() {
        return exts;
    }

    public void setExts(Extension[] exts) {
        this.exts = exts;
    }

    /**
     * Held in a transient field, so it never appears in toJson10 output.
     */
    public void setFchHash(byte[] fchHash) {
        this.fchHash = fchHash;
    }


}
