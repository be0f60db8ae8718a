/*
 * A plain holder that the decoder fills through the setters, one per field of the assertion;
 * readers then use the getters. The getter names do not follow the fields: getTextBytes returns
 * the AAID, getStatus the authentication mode and getIndex the version. Only some fields have
 * getters, and getType and getOffset compute their values instead of storing them.
 */
package com.priretec.fido.uaf.auth.assertion;

/**
 * A UAFV1TLV registration assertion (TAG_UAFV1_REG_ASSERTION) as RegAssertionDecoder reads it:
 * the key registration data (TAG_UAFV1_KRD) with its fields, and the attestation.
 */
public class RegAssertion {
	private byte[] aaid;
	private short authenticatorVersion;
	private byte authenticationMode;
	private short signatureAlgAndEncoding;
	private short publicKeyAlgAndEncoding;
	private byte[] finalChallengeHash;
	private byte[] keyId;
	/**
	 * Only stored; getCounter returns regCounter, not this.
	 */
	private int signCounter;
	private int regCounter;
	private byte[] publicKey;
	private byte[] signature;
	private byte[][] attestationCerts;
	/**
	 * Chooses the tag that getType reports; a new object starts false, so it reports surrogate
	 * until this is set.
	 */
	private boolean fullAttestation;
	/**
	 * Kept alongside the parsed fields so the signed bytes need not be rebuilt from them.
	 */
	private byte[] krd;
	private byte[] vendorData;

	public void setAaid(byte[] aaid) {
		this.aaid = aaid;
	}

	public void setAuthenticatorVersion(short authenticatorVersion) {
		this.authenticatorVersion = authenticatorVersion;
	}

	public void setAuthenticationMode(byte authenticationMode) {
		this.authenticationMode = authenticationMode;
	}

	public void setSignatureAlgAndEncoding(short signatureAlgAndEncoding) {
		this.signatureAlgAndEncoding = signatureAlgAndEncoding;
	}

	public void setPublicKeyAlgAndEncoding(short publicKeyAlgAndEncoding) {
		this.publicKeyAlgAndEncoding = publicKeyAlgAndEncoding;
	}

	public void setFinalChallengeHash(byte[] finalChallengeHash) {
		this.finalChallengeHash = finalChallengeHash;
	}

	public void setKeyId(byte[] keyId) {
		this.keyId = keyId;
	}

	public void setSignCounter(int signCounter) {
		this.signCounter = signCounter;
	}

	public void setRegCounter(int regCounter) {
		this.regCounter = regCounter;
	}

	public void setPublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public void setAttestationCerts(byte[][] attestationCerts) {
		this.attestationCerts = attestationCerts;
	}

	public void setFullAttestation(boolean fullAttestation) {
		this.fullAttestation = fullAttestation;
	}

	public void setKrd(byte[] krd) {
		this.krd = krd;
	}

	public void setVendorData(byte[] vendorData) {
		this.vendorData = vendorData;
	}

	/** The AAID's bytes (TAG_AAID). */
	public byte[] getTextBytes() {
		return aaid;
	}

	/** The attestation signature over the KRD (TAG_SIGNATURE). */
	public byte[] getAttestationData() {
		return signature;
	}

	/** The key ID (TAG_KEYID). */
	public byte[] getKeyHandle() {
		return keyId;
	}

	/** The attestation certificates (TAG_ATTESTATION_CERT), leaf first; null for surrogate attestation. */
	public byte[][] getCertificateChain() {
		return attestationCerts;
	}

	/** The registration counter (TAG_COUNTERS). */
	public int getCounter() {
		return regCounter;
	}


	/** The authentication mode (TAG_ASSERTION_INFO). */
	public short getStatus() {
		// The byte widens with its sign, so a mode of 0x81 comes back as -127, not 129; mask with
		// 0xFF for the unsigned value.
		return authenticationMode;
	}

	/** The attestation type: TAG_ATTESTATION_BASIC_FULL or TAG_ATTESTATION_BASIC_SURROGATE. */
	public short getType() {
		return fullAttestation ? (short) 0x3E07 : (short) 0x3E08;
	}

	/** The length of the KRD element, tag and length included. */
	public int getSize() {
		// Returns 0 both when no KRD was set and when an empty one was, so the two cases look
		// alike here.
		return krd == null ? 0 : krd.length;
	}

	/** The KRD element, tag and length included: the bytes the attestation signs. */
	public byte[] getBytes() {
		return krd;
	}

	/** Where the KRD starts in the assertion: after the outer tag and length. */
	public int getOffset() {
		// This is fixed, not read from the data. UAF TLV tags and lengths are two bytes each, so
		// the KRD starts at byte 2 + 2 = 4 of the assertion whatever its contents.
		return 4;
	}

	/** The authenticator version (TAG_ASSERTION_INFO). */
	public short getIndex() {
		return authenticatorVersion;
	}





}
