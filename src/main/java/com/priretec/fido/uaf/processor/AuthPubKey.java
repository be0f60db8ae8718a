/*
 * Holds one authenticator public key record, made of a key id, the key text, and short-typed codes
 * for key format and signing algorithm. It also provides a static helper that XORs characters
 * against a two-constant pattern. Every other static method here returns that helper's result
 * unchanged.
 */
package com.priretec.fido.uaf.processor;

public class AuthPubKey {
    private String keyId;    
    private String publicKey;
    private short publicKeyFormat;
    private short signAlgorithm;
    
    
    // Undoes the alternating XOR mask, working from the last character backwards
    public static String reverseMask(String str){
    	// The output is as long as the input. Indexes are walked in pairs from the end, so the
    	// last character always uses 0x08 and the one before it uses 0x5B. For length 3 this gives
    	// 0x08 at index 2, 0x5B at index 1 and 0x08 at index 0. An empty string returns empty.
    	char test[] = new char[str.length()];
    	for (int i=test.length-1; i>=0; i-=2){
    		test[i] = (char) (str.charAt(i) ^ 0x08);
    		// An odd-length input reaches index 0 on its own, so this stops before index -1 would
    		// be read.
    		if (i-1 < 0) break;
    		test[i-1] = (char) (str.charAt(i-1) ^ 0x5B);
    	}
    	return new String(test);
    }
    
    public String getKeyId() {
        return this.keyId;
    }
    
    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getPublicKey() {
        return this.publicKey;
    }
    
    public short getPublicKeyFormat() {
        return this.publicKeyFormat;
    }
    
    public void setPublicKey(String publicKey) {
        this.publicKey=publicKey;
    }
    
    /**
     * The int is narrowed to short, so values outside -32768..32767 wrap; for example, 65537 is
     * stored as 1.
     */
    public void setPublicKeyFormat(int publicKeyFormat) {
        this.publicKeyFormat= (short) publicKeyFormat;
    }

    public short getSignAlgorithm() {
        return this.signAlgorithm;
    }

    /**
     * Same narrowing as the format setter: only the low 16 bits are kept.
     */
    public void setSignAlgorithm(int signAlgorithm) {
        this.signAlgorithm= (short) signAlgorithm;
    }

    /**
     * A pure alias of reverseMask.
     */
    public static String unscramble(String s) {
        return reverseMask(s);
    }

    public static String decodeMessage(String s) {
        return reverseMask(s);
    }

    public static String d(String s) {
        return reverseMask(s);
    }

    public static String decodeString(String s) {
        return reverseMask(s);
    }

    public static String unmaskString(String s) {
        return reverseMask(s);
    }

    public static String decodeText(String s) {
        return reverseMask(s);
    }

    public static String decode(String s) {
        return reverseMask(s);
    }
}
