/*
 * Holds the fields of one authentication assertion and serialises them as nested tag-length-value
 * bytes. encodeAssertion writes an outer block (tag 15874) containing the authenticator data block
 * from encodeAuthenticatorData (tag 15876), followed by a signature block (tag 11782). The length
 * helpers build on each other: getSignedDataLength validates and sums the inner fields,
 * getAssertionBodyLength adds the inner header and signature, and getTotalLength adds the outer
 * header. getTotalLength therefore equals the size of encodeAssertion's result. Every required
 * field must be set through its setter before encoding.
 */
package com.priretec.fido.uaf.auth.assertion;

import com.priretec.fido.uaf.auth.common.AuthException;
import com.priretec.fido.uaf.metadata.VerificationMethodDescriptor;
import com.priretec.fido.uaf.processor.RegReq;
import com.priretec.fido.util.ObjectsUtil;
import com.priretec.fido.uaf.util.TLVHelper;

import java.util.Arrays;

/**
 *       UAF 인증 어서션을 담고 TLV 형식으로 인코딩하는 객체
 */
public class AuthAssertion {

    /**
     * Must be exactly 9 bytes. validate rejects any other length, and the fixed 22 bytes counted
     * in getSignedDataLength assume it.
     */
    private byte[] AAID;
    private Short authenticatorVersion;
    /**
     * Mode 1 requires trContentHash to be null and mode 2 requires it to be set. Any other mode
     * passes with or without a hash.
     */
    private Byte authenticationMode;
    private Short signatureAlgAndEncoding;
    private byte[] authnrNonce;
    private byte[] finalChallenge;
    private byte[] keyId;
    private Integer signCounter;
    /**
     * Optional. When null, its tag is still written with length 0, which is why the size sum
     * counts 4 bytes even without a hash.
     */
    private byte[] trContentHash;
    /**
     * bioId and signedData are stored and returned, but neither encoder writes them and isSameAs
     * does not compare them.
     */
    private byte[] bioId;

    private byte[] signature;
    private byte[] signedData;

    /**
     * validate must run first, because the mode checks below unbox authenticationMode and the sums
     * read the array lengths. Without it, an unset field would throw NullPointerException instead
     * of AuthException.
     */
    private short getSignedDataLength() throws AuthException{
        validate();

        if (authenticationMode == 1
                && trContentHash != null){
            throw new AuthException(RegReq.decodeText(""));
        }
        if (authenticationMode == 2
                && trContentHash == null){
            throw new AuthException(VerificationMethodDescriptor.decodeText(""));
        }

        short trContentHashLen = (short) ((trContentHash == null) ? 0 : trContentHash.length);
        // The sum is kept in a short and += narrows without error, so all fields together must
        // stay within 32767 bytes. Example: an 8-byte nonce, 32-byte challenge, no hash and
        // 32-byte keyId give 22 + 12 + 36 + 4 + 36 + 8 = 118.
        short length = 0;
        length += 22; // AAIDTag(2) + AAIDLen(2) + AAID(9) + AuthVersionTag(2) + AuthVersionLen(2) + AuthVersion(2) + authMode(1) + signatureAlgAndEncoding(2)
        length += 4 + authnrNonce.length; // AuthnrNonceTag(2) + AuthnrNonceLen(2) + authnrNonce
        length += 4 + finalChallenge.length; // finalChallengeTag(2) + finalChallengeLen(2) + finalChallenge
        length += 4 + trContentHashLen; // trContentHashTag(2) + trContentHashLen(2) + trContentHash
        length += 4 + keyId.length; // keyIdTag(2) + keyIdLen + keyId
        length += 8; // signCounterTag(2) + signCounterLen + signCounter

        return length;
    }

    public short getTotalLength() throws AuthException{
        return (short) (4 + getAssertionBodyLength());
    }
    public byte[] getFinalChallenge() {
        return finalChallenge;
    }

    public byte[] encodeAuthenticatorData() throws AuthException{
        short signedDataLength = getSignedDataLength();
        // The 4 extra bytes hold this block's own tag and length, and that length counts only the
        // inner fields. In the 118-byte example the array is 122 bytes.
        byte[] authnrData = new byte[4 + signedDataLength];

        // Authenticator data assertion
        TLVHelper.writeTag((short) 15876, authnrData, 0);
        TLVHelper.writeLength(signedDataLength, authnrData, 2);

        // AAID
        TLVHelper.writeTag((short) 11787, authnrData, 4);
        TLVHelper.writeLength((short) AAID.length, authnrData, 6);
        TLVHelper.writeBytes(AAID, authnrData, 8);

        // Authenticator version
        int offset = 4 + 4 + AAID.length;
        TLVHelper.writeTag((short) 11790, authnrData, offset);
        // Length 5 covers the 2-byte version plus the mode byte and 2-byte signature scheme
        // written right after, so all three sit inside this one tag. With a 9-byte AAID, this tag
        // starts at 17, the version at 21, the mode at 23 and the scheme at 24.
        TLVHelper.writeLength((short) 5, authnrData, offset+2);
        TLVHelper.writeShort(authenticatorVersion, authnrData, offset+4);

        // Mode & Signature scheme
        offset += 6;
        authnrData[offset] = authenticationMode;
        TLVHelper.writeShort(signatureAlgAndEncoding, authnrData, offset+1);

        // Authnr nonce
        offset += 3;
        // With a 9-byte AAID this tag starts at 26. Each later offset skips the previous tag,
        // length and value.
        TLVHelper.writeTag((short) 11791, authnrData, offset);
        TLVHelper.writeLength((short) authnrNonce.length, authnrData, offset+2);
        TLVHelper.writeBytes(authnrNonce, authnrData, offset+4);

        // Final challenge
        offset += 4 + authnrNonce.length;
        TLVHelper.writeTag((short) 11786, authnrData, offset);
        TLVHelper.writeLength((short) finalChallenge.length, authnrData, offset+2);
        TLVHelper.writeBytes(finalChallenge, authnrData, offset+4);

        // TR content hash
        offset += 4 + finalChallenge.length;
        TLVHelper.writeTag((short) 11792, authnrData, offset);

        if(trContentHash == null)
            TLVHelper.writeLength((short) 0, authnrData, offset + 2);
        else
        {
            TLVHelper.writeLength((short)trContentHash.length, authnrData, offset+2);
            TLVHelper.writeBytes(trContentHash, authnrData, offset+4);
        }

        // Key ID
        offset += trContentHash == null ? 4 : 4 + trContentHash.length;
        TLVHelper.writeTag((short) 11785, authnrData, offset);
        TLVHelper.writeLength((short) keyId.length, authnrData, offset+2);
        TLVHelper.writeBytes(keyId, authnrData, offset+4);

        // Sign counter
        offset += 4 + keyId.length;
        TLVHelper.writeTag((short) 11789, authnrData, offset);
        TLVHelper.writeLength((short) 4, authnrData, offset+2);
        // The Integer is unboxed and written as 4 bytes, matching the length 4 and the 8 bytes
        // counted for the counter block.
        TLVHelper.writeInt(signCounter, authnrData, offset+4);
        offset += 4 + 4;


        // Confirms that the written offsets add up to the size from getSignedDataLength; in the
        // 118-byte example the last step lands on 122. On a mismatch it throws rather than return
        // a partly filled array.
        if (authnrData.length != offset)
            throw new AuthException(RegReq.decodeText(""));

        return authnrData;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in later encodings
     * and comparisons.
     */
    public byte[] getAAID() {
        return AAID;
    }

    public byte[] getSignedData() {
        return signedData;
    }

    public byte[] getSignature() {
        return signature;
    }

    public byte[] getTrContentHash() {
        return trContentHash;
    }

    public byte[] getBioId() {
        return bioId;
    }

    @Override
    public String toString() {
        // Labels come from literals decoded alternately by two decoders, with a field value
        // between each pair. Arrays go through Arrays.toString, which prints null for unset
        // arrays.
        return new StringBuilder(RegReq.decodeText(""))
                .append(Arrays.toString(AAID))
                .append(VerificationMethodDescriptor.decodeText(""))
                .append(authenticatorVersion)
                .append(RegReq.decodeText(""))
                .append(authenticationMode)
                .append(VerificationMethodDescriptor.decodeText(""))
                .append(signatureAlgAndEncoding)
                .append(RegReq.decodeText(""))
                .append(Arrays.toString(authnrNonce))
                .append(VerificationMethodDescriptor.decodeText(""))
                .append(Arrays.toString(finalChallenge))
                .append(RegReq.decodeText(""))
                .append(Arrays.toString(trContentHash))
                .append(VerificationMethodDescriptor.decodeText(""))
                .append(Arrays.toString(keyId))
                .append(RegReq.decodeText(""))
                .append(signCounter)
                .append(VerificationMethodDescriptor.decodeText(""))
                .append(Arrays.toString(signature))
                .append(RegReq.decodeText(""))
                .append(Arrays.toString(signedData))
                .append(VerificationMethodDescriptor.decodeText(""))
                .toString();
    }

    /**
     * The signature is checked here because getSignedDataLength does not check it. The result is
     * the outer body: the authenticator data block with its 4-byte header, plus the signature
     * block. With the 118-byte example and a 64-byte signature this is 118 + 4 + 68 = 190, and
     * getTotalLength gives 194.
     */
    private short getAssertionBodyLength()throws AuthException{
        short length = getSignedDataLength();
        length += 4; // authenticator data tag(2) + length(2)
        if(signature == null){
            throw new AuthException(RegReq.decodeText(""));
        }
        length += 4 + signature.length; // signatureTag(2) + signatureLen(2) + signature
        return length;
    }

    public byte[] encodeAssertion()throws AuthException{
        // Sizing comes first, so a missing field throws before anything is allocated.
        // encodeAuthenticatorData then validates again through its own length call.
        short assertionLen = getAssertionBodyLength();
        byte[] result = new byte[4 + assertionLen];
        TLVHelper.writeTag((short) 15874,result,0);
        TLVHelper.writeLength(assertionLen,result,2);
        byte[] authnrData = encodeAuthenticatorData();
        TLVHelper.writeBytes(authnrData,result,4);
        int offset = 4 + authnrData.length;
        TLVHelper.writeTag((short) 11782,result,offset);
        TLVHelper.writeLength((short) signature.length,result,offset+2);
        TLVHelper.writeBytes(signature,result,offset+4);
        // Ties the written layout to the computed size, 194 bytes in the example above.
        if((offset + 4 + signature.length) != result.length)
            throw new AuthException(VerificationMethodDescriptor.decodeText(""));
        return result;
    }

    public void setKeyId(byte[] keyId) {
        this.keyId = keyId;
    }

    public void setTrContentHash(byte[] trContentHash) {
        this.trContentHash = trContentHash;
    }

    public void setAuthnrNonce(byte[] authnrNonce) {
        this.authnrNonce = authnrNonce;
    }

    void setSignedData(byte[] signedData) {
        this.signedData = signedData;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    private void validate()throws AuthException{
        if(AAID == null || AAID.length != 9)
            throw new AuthException(VerificationMethodDescriptor.decodeText(""));
        if(authenticatorVersion == null)
            throw new AuthException(RegReq.decodeText(""));
        if(authenticationMode == null)
            throw new AuthException(VerificationMethodDescriptor.decodeText(""));
        if(signatureAlgAndEncoding == null)
            throw new AuthException(RegReq.decodeText(""));
        if(authnrNonce == null)
            throw new AuthException(VerificationMethodDescriptor.decodeText(""));
        if(finalChallenge == null)
            throw new AuthException(RegReq.decodeText(""));
        if(keyId == null)
            throw new AuthException(VerificationMethodDescriptor.decodeText(""));
        if(signCounter == null)
            throw new AuthException(RegReq.decodeText(""));
    }

    public byte[] getAuthnrNonce() {
        return authnrNonce;
    }

    public Short getSignatureAlgAndEncoding() {
        return signatureAlgAndEncoding;
    }

    public void setFinalChallenge(byte[] finalChallenge) {
        this.finalChallenge = finalChallenge;
    }

    public void setSignatureAlgAndEncoding(Short signatureAlgAndEncoding) {
        this.signatureAlgAndEncoding = signatureAlgAndEncoding;
    }

    public void setAAID(byte[] AAID) {
        this.AAID = AAID;
    }

    /**
     * Compares each encoded field plus the signature, but not signedData or bioId.
     * other.getAuthenticationMode unboxes the other object's mode, so that mode must be set.
     */
    public boolean isSameAs(AuthAssertion other){
        if(other == null) return false;

        if(!ObjectsUtil.equalsBytes(AAID, other.getAAID())) return false;
        if(!ObjectsUtil.equalsByte(authenticationMode, Byte.valueOf(other.getAuthenticationMode()))) return false;
        if(!ObjectsUtil.equalsShort(authenticatorVersion, other.getAuthenticatorVersion())) return false;
        if(!ObjectsUtil.equalsBytes(authnrNonce, other.getAuthnrNonce())) return false;
        if(!ObjectsUtil.equalsBytes(finalChallenge, other.getFinalChallenge())) return false;
        if(!ObjectsUtil.equalsBytes(keyId, other.getKeyId())) return false;
        if(!ObjectsUtil.equalsBytes(signature, other.getSignature())) return false;
        if(!ObjectsUtil.equalsShort(signatureAlgAndEncoding, other.getSignatureAlgAndEncoding())) return false;
        if(!ObjectsUtil.equalsInteger(signCounter, other.getSignCounter())) return false;
        if(!ObjectsUtil.equalsBytes(trContentHash, other.getTrContentHash())) return false;

        return true;
    }

    /**
     * Returns a primitive, so calling it before setAuthenticationMode throws NullPointerException.
     */
    public byte getAuthenticationMode() {
        return authenticationMode;
    }

    public Short getAuthenticatorVersion() {
        return authenticatorVersion;
    }

    public byte[] getKeyId() {
        return keyId;
    }

    public Integer getSignCounter() {
        return signCounter;
    }

    public void setAuthenticationMode(Byte authenticationMode) {
        this.authenticationMode = authenticationMode;
    }

    public void setAuthenticatorVersion(Short authenticatorVersion) {
        this.authenticatorVersion = authenticatorVersion;
    }

    public void setSignCounter(Integer signCounter) {
        this.signCounter = signCounter;
    }

    public void setBioId(byte[] bioId) {
        this.bioId = bioId;
    }
}
