/*
 * Carries transaction content shown to the user, with its MIME type and optional PNG display
 * characteristics. content is held as URL-safe Base64 text: the setters encode text or bytes and
 * the getters decode it back. Two hashes are offered, one over the encoded text and one over the
 * decoded bytes. JSON conversion uses GsonHolder.GSON on a single object, and fromJson2 copies the
 * parsed fields into this instance.
 */
package com.priretec.fido.uaf.protocol;

import com.priretec.fido.uaf.auth.common.AuthException;
import com.priretec.fido.uaf.auth.crypto.CryptoHelper;
import com.priretec.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import com.priretec.fido.uaf.metadata.MetadataTOCJwt;
import com.priretec.fido.util.Base64Wrapper;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;
import com.dalleria.common.logger.OnePassLogger;

public class Transaction implements UAFObject {
	private String contentType;
	private String content; // Base64url-encoded
	private DisplayPNGCharacteristicsDescriptor tcDisplayPNGCharacteristics;
	
	/**
	 * Values meant for contentType: plain text or a PNG image.
	 */
	public static final String text = "text/plain";
	public static final String image = "image/png";
	
	private static final String CLASS_NAME = "Transaction";
	
	public void setTextContent(String textContent) {
		// getBytes() here and new String(bytes) in getTextContent both use the platform default
		// charset, so non-ASCII text round-trips only if both sides share it.
		byte[] bytes = textContent.getBytes();
		this.content = Base64Wrapper.encodeUrlSafeToString(bytes);
	}
	
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	public String getContent() {
		return content;
	}
	
	public String getTextContent() {
		byte[] bytes = Base64Wrapper.decodeUrlSafeFromString(content);
		return new String(bytes);
	}
	
	public String getContentType() {
		return contentType;
	}
	
	public void setContent(byte[] content) {
		this.content = Base64Wrapper.encodeUrlSafeToString(content);
	}
	
	public byte[] getContentBytes() {
		return Base64Wrapper.decodeUrlSafeFromString(content);
	}
	
	/**
	 * Digests the Base64 text itself, unlike getDecodedContentHash; e.g. content "YWJj" hashes the
	 * characters Y, W, J, j here but the bytes a, b, c there. An AuthException yields null.
	 */
	public byte[] getContentHash() {
		try {
			return CryptoHelper.computeHash(content.getBytes());
			
		} catch (AuthException e) {
			OnePassLogger.e(CLASS_NAME, MetadataTOCJwt.decodeString(""), e.getMessage());
		}
		
		return null;
	}	
	
	public byte[] getDecodedContentHash() {
		try {
			return CryptoHelper.computeHash(Base64Wrapper.decodeUrlSafeFromString(content));
		} catch (AuthException e) {
			OnePassLogger.e(CLASS_NAME, MetadataTOCJwt.decodeString(""), e.getMessage());
		}
		
		return null;
	}
	
	public DisplayPNGCharacteristicsDescriptor getTcDisplayPNGCharacteristics() {
		return tcDisplayPNGCharacteristics;
	}
	
	public void setTcDisplayPNGCharacteristics(DisplayPNGCharacteristicsDescriptor tcDisplayPNGCharacteristics) {
		this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
	}
	
	@Override
	public String toJson10() {
		return GsonHolder.GSON.toJson(this);
	}
	
	@Override
	public void fromJson2(String json) {
		// Unlike the registration messages, this parses a bare object, not a one-element array.
		Transaction transaction = GsonHolder.GSON.fromJson(json, Transaction.class);
		this.contentType = transaction.getContentType();
		this.content = transaction.getContent();
		this.tcDisplayPNGCharacteristics = transaction.getTcDisplayPNGCharacteristics();
	}
	@Override
	public void validate() {
	}
}
