/*
 * Carries a server challenge plus optional custom data and extension, and derives a custom
 * challenge from them as an HMAC-SHA256. getCustomChallengeBytes computes the digest,
 * getCustomChallenge Base64url-encodes it, and verifyCustomChallenge compares a caller's string
 * against a freshly computed value. The Msg getters and setters convert between plain UTF-8 text
 * and the Base64url form held in customData and extension. Failures are printed and reported as
 * null or false, not thrown.
 */
package com.dalleria.oms.asm.context;

import com.priretec.fido.util.Base64Wrapper;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

import java.io.UnsupportedEncodingException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CustomChallengeContext {
	
	private String serverChallenge;
	private String customData;
	private String extension;
	private String customChallengeVersion;
	
	public CustomChallengeContext() {
		super();
	}
	
	public static CustomChallengeContext fromJSON(String strJson) {
		return GsonHolder.GSON.fromJson(strJson, CustomChallengeContext.class);
	}
	
	/**
	 * Any exception while deriving or encoding the digest is printed, and the method then returns
	 * null.
	 */
	public String getCustomChallenge() {
		try {
			return Base64Wrapper.encodeUrlSafeToString(getCustomChallengeBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public byte[] getCustomChallengeBytes() {
		try {
		    // The key is the UTF-8 text of serverChallenge as stored, not its Base64url-decoded
		    // bytes. A null challenge throws here, and so does an empty one because SecretKeySpec
		    // rejects an empty key; both cases end in a null return.
		    SecretKeySpec signingKey = new SecretKeySpec(serverChallenge.getBytes("UTF-8"), "HmacSHA256");
		    Mac mac = Mac.getInstance("HmacSHA256");
		    mac.init(signingKey);
			// Null and empty parts are skipped, so they give the same digest. customData is always
			// fed before extension, so swapping the two values changes the result.
			if (customData != null && customData.length() != 0) {
				mac.update(customData.getBytes());
			}
			if (extension != null && extension.length() != 0) {
				mac.update(extension.getBytes());
			}
		    return mac.doFinal();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public String getCustomChallengeVersion() {
		return customChallengeVersion;
	}
	
	public String getCustomData() {
		return customData;
	}
	/**
	 * Reverses setCustomDataMsg. A null or whitespace-only field yields null; otherwise the
	 * Base64url value is decoded and read as UTF-8.
	 */
	public String getCustomDataMsg() {
		try{
			if(this.customData == null || this.customData.trim().length() == 0){
				return null;
			}
			else{
				return new String(Base64Wrapper.decodeUrlSafeFromString(this.customData), "UTF-8");
			}
		} catch (UnsupportedEncodingException e){
			e.printStackTrace();
		}
		
		return null;
	}
	public String getExtension() {
		return extension;
	}
	public String getExtensionMsg() {
		try{
			if(this.extension == null || this.extension.trim().length() == 0){
				return null;
			}
			else{
				return new String(Base64Wrapper.decodeUrlSafeFromString(this.extension), "UTF-8");
			}
		} catch (UnsupportedEncodingException e){
			e.printStackTrace();
		}
		
		return null;
	}
	public String getServerChallenge() {
		return serverChallenge;
	}
	/**
	 * Decodes serverChallenge as Base64url, whereas getCustomChallengeBytes keys the MAC with its
	 * raw text.
	 */
	public byte[] getServerChallengeBytes() {
		return Base64Wrapper.decodeUrlSafeFromString(serverChallenge);
	}
	public void setCustomChallengeVersion(String customChallengeVersion) {
		this.customChallengeVersion = customChallengeVersion;
	}
	public void setCustomData(String customData) {
		this.customData = customData;
	}
	/**
	 * Stores msg as Base64url of its UTF-8 bytes, the inverse of getCustomDataMsg. A null msg
	 * throws NullPointerException, which this catch does not handle.
	 */
	public void setCustomDataMsg(String msg){
		try{
			this.customData = Base64Wrapper.encodeUrlSafeToString(msg.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e){
			e.printStackTrace();
		}
	}
	public void setExtension(String extension) {
		this.extension = extension;
	}
	public void setExtensionMsg(String msg){
		try{
			this.extension = Base64Wrapper.encodeUrlSafeToString(msg.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e){
			e.printStackTrace();
		}
	}
	public void setServerChallenge(String serverChallenge) {
		this.serverChallenge = serverChallenge;
	}
	public String toJSON() {
		return GsonHolder.GSON.toJson(this);
	}
	
	/**
	 * Recomputes the challenge on every call. A null argument gives false, and so does a failed
	 * computation, because equals(null) is false.
	 */
	public boolean verifyCustomChallenge(String customChallenge){
		if(customChallenge == null)return false;
		
		try {
			return customChallenge.equals(getCustomChallenge());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
}
