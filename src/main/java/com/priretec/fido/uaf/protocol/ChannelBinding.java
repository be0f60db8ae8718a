/*
 * Holds the TLS channel-binding values as strings and converts them to and from JSON with the
 * shared Gson instance. fromJson2 parses into a temporary object and copies its fields into this
 * one. setFromBytes fills the two certificate-related fields from raw certificate bytes. matches
 * compares two bindings field by field: it is strict for the first two fields and lenient for the
 * last two.
 */
package com.priretec.fido.uaf.protocol;

import com.priretec.fido.uaf.auth.common.AuthException;
import com.priretec.fido.uaf.auth.crypto.CryptoHelper;
import com.priretec.fido.uaf.processor.AuthPubKey;
import com.priretec.fido.util.Base64Wrapper;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;
import com.google.gson.Gson;
import com.dalleria.common.logger.OnePassLogger;

public class ChannelBinding implements UAFObject {

	private static final String CLASS_NAME = "RaonHTTPRequest";
	String serverEndPoint;
	String tlsServerCertificate;
	String tlsUnique;
	String cid_pubkey;

	public String getServerEndPoint() {
		return serverEndPoint;
	}

	public String getTlsServerCertificate() {
		return tlsServerCertificate;
	}

	public ChannelBinding() {
	}

	@Override
	public void validate() {
	}

	public void setTlsServerCertificate(String tlsServerCertificate) {
		this.tlsServerCertificate = tlsServerCertificate;
	}

	public void setServerEndPoint(String serverEndPoint) {
		this.serverEndPoint = serverEndPoint;
	}

	public void setTlsUnique(String tlsUnique) {
		this.tlsUnique = tlsUnique;
	}

	public void setCidPubkey(String cidPubkey) {
		this.cid_pubkey = cidPubkey;
	}

	/**
	 * Digests the raw certificate bytes with CryptoHelper and stores the URL-safe Base64 of that
	 * digest in serverEndPoint. If the digest throws, the error is only logged and serverEndPoint
	 * keeps its previous value. The raw bytes themselves are still Base64-encoded into
	 * tlsServerCertificate.
	 */
	public void setFromBytes(byte[] tlsServerCertificate) {

		byte[] cert_digest = null;
		try {
			cert_digest = CryptoHelper.digest(tlsServerCertificate);
		} catch (AuthException e) {
			OnePassLogger.e(CLASS_NAME, AuthPubKey.unmaskString(""), e.getMessage());
		}
		if (cert_digest != null) {
			serverEndPoint = Base64Wrapper.encodeUrlSafeToString(cert_digest);
		}
		this.tlsServerCertificate = Base64Wrapper.encodeUrlSafeToString(tlsServerCertificate);
	}

	public String getCidPubkey() {
		return cid_pubkey;
	}

	public String getTlsUnique() {
		return tlsUnique;
	}

	@Override
	public String toJson10() {
		return GsonHolder.GSON.toJson(this);
	}

	/**
	 * Every one of the four fields is overwritten, and a key missing from the JSON leaves its
	 * field null.
	 */
	@Override
	public void fromJson2(String json) {
		Gson gson = GsonHolder.GSON;
		ChannelBinding cb = gson.fromJson(json, getClass());

		serverEndPoint = cb.getServerEndPoint();
		tlsServerCertificate = cb.getTlsServerCertificate();
		tlsUnique = cb.getTlsUnique();
		cid_pubkey = cb.getCidPubkey();
	}

	/**
	 * serverEndPoint and tlsServerCertificate must equal cb's values whenever they are set here,
	 * so "x" against null fails. tlsUnique and cid_pubkey are compared only when both sides are
	 * set, so "a" against null passes. cb must not be null.
	 */
	public boolean matches(ChannelBinding cb) {

		if (serverEndPoint != null) {
			if (!serverEndPoint.equals(cb.getServerEndPoint())) {
				return false;
			}
		}
		if (tlsServerCertificate != null) {
			if (!tlsServerCertificate.equals(cb.getTlsServerCertificate())) {
				return false;
			}
		}
		if (tlsUnique != null && cb.getTlsUnique() != null) {
			if (!tlsUnique.equals(cb.getTlsUnique())) {
				return false;
			}
		}
		if (cid_pubkey != null && cb.getCidPubkey() != null) {
			if (!cid_pubkey.equals(cb.getCidPubkey())) {
				return false;
			}
		}
		return true;
	}
}
