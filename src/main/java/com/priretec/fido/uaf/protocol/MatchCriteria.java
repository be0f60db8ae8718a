/*
 * Holds authenticator selection criteria and tests an authenticator's values against them. The
 * criteria are AAIDs, key IDs, vendor IDs, flag masks, algorithm, scheme and attestation lists,
 * extensions and a version. List fields start null, and the add methods create them on first use.
 * The array getters return new arrays, while the list getters return the live lists. Most mask
 * checks AND the stored mask with the given value and accept only a result equal to one listed
 * power of two.
 */
package com.priretec.fido.uaf.protocol;

import com.priretec.fido.uaf.exception.InvalidException;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

public class MatchCriteria implements UAFObject {

	private ArrayList<String> aaid;
	private ArrayList<String> keyIDs;
	private ArrayList<String> vendorID;
	private Long userVerification;
	private Short keyProtection;
	private Short matcherProtection;
	private Long attachmentHint;
	private Short tcDisplay;
	private ArrayList<Short> authenticationAlgorithms;
	private ArrayList<String> assertionSchemes;
	private ArrayList<Short> attestationTypes;
	private Extension[] exts;
	private Short authenticatorVersion;

	public boolean hasAaid() {
		return aaid != null;
	}

	/**
	 * Linear scan using equals; aaid must be non-null, which hasAaid reports.
	 */
	public boolean containsAaid(String currentAaid) {

		for (int i = 0; i < aaid.size(); i++) {
			if (aaid.get(i).equals(currentAaid)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * assertionSchemes must be non-null; returns true at the first equal entry.
	 */
	public boolean containsAssertionScheme(String scheme) {
		for (int i = 0; i < assertionSchemes.size(); i++) {
			if (assertionSchemes.get(i).equals(scheme)) {
				return true;
			}
		}

		return false;
	}

	// the common bits must be exactly one of the known flags
	public boolean checkMatcherProtection(long matcherProtection) {

		// Stored 6 with given 4 gives 4, which is accepted. Stored 3 with given 3 gives 3, which
		// is rejected because two bits are shared. A result of 0 is also rejected.
		// matcherProtection must be set.
		int result = (int) (this.matcherProtection & matcherProtection);
		switch (result) {
		case 1:
		case 2:
		case 4:
			return true;
		default:
			return false;
		}
	}

	public boolean matchesUserVerification(long verification) {
		// Stored 0x6 with given 0x2 shares bit 0x2 and matches. A given 0x402 matches only when it
		// equals the stored value. userVerification must be set.
		if (userVerification == verification) {
			return true;
		}

		// otherwise, when neither side has flag 0x400 set, any shared bit matches
		if ((verification & 0x400L) == 0
				&& (0x400L & userVerification) == 0) {
			if ((verification & userVerification) != 0) {
				return true;
			}
		}

		return false;
	}

	public boolean checkKeyProtection(long keyProtection) {

		// Accepts a shared result of 1, 2, 4, 8 or 16. For example, stored 0x0A with given 0x08
		// yields 8 and passes, while given 0x0A yields 10 and fails.
		int result = (int) (this.keyProtection & keyProtection);
		switch (result) {
		case 1:
		case 2:
		case 4:
		case 8:
		case 16:
			return true;
		default:
			return false;
		}
	}

	public boolean checkAttachmentHint(long attachmentHint) {

		// Accepts a shared result that is a single power of two from 1 to 256. Stored 0x3 with
		// given 0x1 passes, and with given 0x3 it fails. attachmentHint must be set.
		int result = (int) (attachmentHint & this.attachmentHint);
		switch (result) {
		case 1:
		case 2:
		case 4:
		case 8:
		case 16:
		case 32:
		case 64:
		case 128:
		case 256:
			return true;
		default:
			return false;
		}
	}

	public boolean checkTcDisplay(short tcDisplay) {

		// Accepts a shared result of 1, 2, 4, 8 or 16; tcDisplay must be set.
		int result = tcDisplay & this.tcDisplay;
		switch (result) {
		case 1:
		case 2:
		case 4:
		case 8:
		case 16:
			return true;
		default:
			return false;
		}
	}

	public boolean matchesAnyAttestationType(Short[] attestationTypes) {

		// Returns true at the first entry that matchesAttestationType accepts; an empty array
		// gives false.
		for (int i = 0; i < attestationTypes.length; i++) {
			if (matchesAttestationType(attestationTypes[i])) {
				return true;
			}
		}
		return false;
	}

	public boolean matchesAttestationType(short attestationType) {

		Short[] types = getAttestationTypes();
		// A null list means no attestation type was ever added, so nothing matches.
		if (types == null) {
			return false;
		}

		for (int i = 0; i < types.length; i++) {
			// Listed 15879 with requested 15879 ANDs to 15879 and matches. Listed 15879 with
			// requested 15880 ANDs to 15872 and does not.
			int result = types[i] & attestationType;
			if (result == 15879 || result == 15880) {
				return true;
			}
		}

		return false;
	}

	public boolean matchesVendorID(String currentAaid) {
		// Takes the first four characters, so "ABCD#0001" gives "ABCD". The AAID must be at least
		// four characters long, and vendorID must be non-null.
		String aaidVendorID = currentAaid.substring(0, 4);
		return vendorID.contains(aaidVendorID);
	}

	public boolean matchesAuthenticationAlgorithm(short algorithm) {
		for (int i = 0; i < authenticationAlgorithms.size(); i++) {
			// A value reaches the switch unchanged only when it equals a listed entry. With the
			// list [1, 7] and algorithm 7, the result is 7, which falls to default, so the method
			// returns false.
			int result = authenticationAlgorithms.get(i) == algorithm ? algorithm : 0;
			switch (result) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				return true;
			default:
				break;
			}
		}

		return false;
	}

	@Override
	public void validate() {
	}

	public void addAaids(String[] aaids) {
		if (this.aaid == null) {
			this.aaid = new ArrayList<String>();
		}

		for (int i = 0; i < aaids.length; i++) {
			this.aaid.add(aaids[i]);
		}
	}

	public void addVendorID(String currentAaid) {
		if (this.vendorID == null) {
			this.vendorID = new ArrayList<String>();
		}
		String aaidVendorID = currentAaid.substring(0, 4);
		this.vendorID.add(aaidVendorID);
	}

	public void addAaid(String currentAaid) {
		if (this.aaid == null) {
			this.aaid = new ArrayList<String>();
		}

		this.aaid.add(currentAaid);
	}

	public void addKeyID(String keyID) {
		if (this.keyIDs == null) {
			this.keyIDs = new ArrayList<String>();
		}

		this.keyIDs.add(keyID);
	}

	public void addKeyIDs(String[] keyIDs) {
		// A null array is ignored. The list is created only for a non-empty array, so an empty one
		// leaves a null list as it is and the loop runs zero times.
		if (keyIDs != null) {
			if (this.keyIDs == null && keyIDs.length > 0) {
				this.keyIDs = new ArrayList<String>();
			}

			for (int i = 0; i < keyIDs.length; i++) {
				this.keyIDs.add(keyIDs[i]);
			}
		}
	}

	public void addAuthenticationAlgorithms(Short[] algorithms) {
		if (this.authenticationAlgorithms == null) {
			this.authenticationAlgorithms = new ArrayList<Short>();
		}

		for (int i = 0; i < algorithms.length; i++) {
			this.authenticationAlgorithms.add(algorithms[i]);
		}
	}

	public void addAssertionSchemes(String[] assertionSchemes) {
		if (this.assertionSchemes == null) {
			this.assertionSchemes = new ArrayList<String>();
		}

		for (int i = 0; i < assertionSchemes.length; i++) {
			this.assertionSchemes.add(assertionSchemes[i]);
		}
	}

	public void addAttestationTypes(Short[] attestationTypes) {
		if (this.attestationTypes == null) {
			this.attestationTypes = new ArrayList<Short>();
		}

		for (int i = 0; i < attestationTypes.length; i++) {
			this.attestationTypes.add(attestationTypes[i]);
		}
	}

	/**
	 * Returns the input entries also found in this.keyIDs, ordered as in this.keyIDs. Stored [k1,
	 * k2] with input [k2, k1, k3] gives [k1, k2], and duplicates on either side repeat. Returns
	 * null for null input or no overlap, never an empty array. this.keyIDs must be non-null.
	 */
	public String[] filterKeyIDs(String[] keyIDs) {
		if (keyIDs == null) {
			return null;
		}

		ArrayList<String> filteredKeyIDs = new ArrayList<String>();
		int size = this.keyIDs.size();
		for (int i = 0; i < size; i++) {
			for (int j = 0, l = keyIDs.length; j < l; j++) {
				if (this.keyIDs.get(i).equals(keyIDs[j])) {
					filteredKeyIDs.add(keyIDs[j]);
				}
			}
		}
		if (filteredKeyIDs.size() > 0) {
			return filteredKeyIDs.toArray(new String[filteredKeyIDs.size()]);
		}
		return null;
	}

	public String[] getAaids() {
		if (this.aaid != null) {
			return aaid.toArray(new String[aaid.size()]);
		}
		return null;
	}

	public String[] getKeyIDs() {
		if (this.keyIDs != null) {
			return this.keyIDs.toArray(new String[this.keyIDs.size()]);
		}
		return null;
	}

	public Short[] getAuthenticationAlgorithms() {
		if (this.authenticationAlgorithms != null) {
			return this.authenticationAlgorithms.toArray(new Short[this.authenticationAlgorithms.size()]);
		}
		return null;
	}

	public String[] getAssertionSchemes() {
		if (this.assertionSchemes != null) {
			return this.assertionSchemes.toArray(new String[this.assertionSchemes.size()]);
		}
		return null;
	}

	public Short[] getAttestationTypes() {
		if (this.attestationTypes != null) {
			return this.attestationTypes.toArray(new Short[this.attestationTypes.size()]);
		}
		return null;
	}

	public ArrayList<String> getAaidList() {
		return aaid;
	}

	public ArrayList<String> getKeyIDList() {
		return keyIDs;
	}

	public ArrayList<Short> getAuthenticationAlgorithmList() {
		return this.authenticationAlgorithms;
	}

	public ArrayList<String> getAssertionSchemeList() {
		return this.assertionSchemes;
	}

	public String[] getVendorIDs() {
		return vendorID.toArray(new String[vendorID.size()]);
	}

	public ArrayList<String> getVendorIDList() {
		return vendorID;
	}

	public ArrayList<Short> getAttestationTypeList() {
		return this.attestationTypes;
	}

	@Override
	public String toJson10() {

		return GsonHolder.GSON.toJson(this);
	}

	@Override
	public void fromJson2(String json) throws InvalidException {

		Gson gson = GsonHolder.GSON;
		MatchCriteria matchCriteria;
		try {
			// Malformed JSON becomes InvalidException(-13). After that, every field is replaced
			// from the parsed copy, including nulls for missing keys.
			matchCriteria = gson.fromJson(json, MatchCriteria.class);
		} catch (JsonSyntaxException je) {
			throw new InvalidException(-13);
		}

		aaid = matchCriteria.getAaidList();
		vendorID = matchCriteria.getVendorIDList();
		keyIDs = matchCriteria.getKeyIDList();

		userVerification = matchCriteria.getUserVerification();

		keyProtection = matchCriteria.getKeyProtection();

		matcherProtection = matchCriteria.getMatcherProtection();

		attachmentHint = matchCriteria.getAttachmentHint();

		tcDisplay = matchCriteria.getTcDisplay();

		authenticationAlgorithms = matchCriteria.getAuthenticationAlgorithmList();

		assertionSchemes = matchCriteria.getAssertionSchemeList();

		attestationTypes = matchCriteria.getAttestationTypeList();

		authenticatorVersion = matchCriteria.getAuthenticatorVersion();

		exts = matchCriteria.getExts();
	}

	public Long getUserVerification() {
		return userVerification;
	}

	public Short getKeyProtection() {
		return keyProtection;
	}

	public Short getMatcherProtection() {
		return matcherProtection;
	}

	public Long getAttachmentHint() {
		return attachmentHint;
	}

	public Short getTcDisplay() {
		return tcDisplay;
	}

	public Extension[] getExts() {
		return exts;
	}

	public Short getAuthenticatorVersion() {
		return authenticatorVersion;
	}

	public void setUserVerification(long userVerification) {
		this.userVerification = userVerification;
	}

	public void setKeyProtection(short keyProtection) {
		this.keyProtection = keyProtection;
	}

	public void setMatcherProtection(short matcherProtection) {
		this.matcherProtection = matcherProtection;
	}

	public void setAttachmentHint(long attachmentHint) {
		this.attachmentHint = attachmentHint;
	}

	public void setTcDisplay(short tcDisplay) {
		this.tcDisplay = tcDisplay;
	}

	public void setExts(Extension[] exts) {
		this.exts = exts;
	}

	public void setAuthenticatorVersion(short authenticatorVersion) {
		this.authenticatorVersion = authenticatorVersion;
	}

	public boolean isAuthenticatorVersionAtMost(short authenticatorVersion) {
		// Unboxes the stored version, so it must be set; for example, stored 1 with argument 1
		// gives true.
		return this.authenticatorVersion <= authenticatorVersion;
	}
}
