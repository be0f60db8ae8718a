/*
 * Holds a certificate chain as URL-safe Base64 strings: the constructor encodes each byte array in
 * order, decodeCerts reverses that, and toJson and fromJson carry the string array through the
 * shared Gson instance. Static helpers undo a two-key character XOR.
 */
package com.priretec.fido.uaf.protocol;

import com.priretec.fido.util.Base64Wrapper;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class AttestationCertificateChain {

    private String[] attCerts;
    public AttestationCertificateChain(byte[][] bs) {
        attCerts = new String[bs.length];
        for(int i=0;i<bs.length;i++){
            attCerts[i] = Base64Wrapper.encodeUrlSafeToString(bs[i]);
        }
    }

    public String[] getAttCerts() {
        return attCerts;
    }

    public byte[][] decodeCerts() {
        byte[][] bs = new byte[attCerts.length][];
        for(int i=0;i<attCerts.length;i++){
            bs[i] = Base64Wrapper.decodeUrlSafeFromString(attCerts[i]);
        }
        return bs;
    }

    public String toJson(){
        return GsonHolder.GSON.toJson(this);
    }


    /**
     * This is an instance method, but it ignores this object and returns a newly parsed chain.
     */
    public AttestationCertificateChain fromJson(String json){
        AttestationCertificateChain aaids = GsonHolder.GSON.fromJson(json, AttestationCertificateChain.class);
        return aaids;
    }

    // Reverses the XOR masking: odd positions from the end use 0x05, the others 0x78
    public static String unmaskString(String maskedStr) {
        char m1 = 0x78;
        char m2 = 0x05;
        int len = maskedStr.length();
        char[] chars = new char[len];
        // Walks back from the end in steps of two. For length 3, index 2 is XORed with 0x05 and
        // index 1 with 0x78, then index 0 with 0x05; at that point i-1 is negative and the loop
        // stops.
        for(int i=len-1;i >= 0;i-=2) {
            chars[i] = (char) (maskedStr.charAt(i) ^ m2);
            if(i-1 < 0) break;
            chars[i-1] = (char) (maskedStr.charAt(i-1) ^ m1);
        }
        return new String(chars);
    }

    public static String decodeString(String s) {
        return unmaskString(s);
    }

    public static String decode(String s) {
        return unmaskString(s);
    }
}
