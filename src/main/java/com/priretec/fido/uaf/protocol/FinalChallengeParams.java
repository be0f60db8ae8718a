/*
 * Represents the final challenge parameters: appID, challenge, facetID and channel binding. Their
 * wire form is the URL-safe Base64 of their UTF-8 JSON; toJson10 produces that form and fromJson2
 * reverses it. validate enforces presence and length limits. verifyAgainst compares this instance
 * with another one, whose TrustedFacets must be set beforehand because that field is never
 * serialized or parsed.
 */
package com.priretec.fido.uaf.protocol;

import com.priretec.fido.uaf.exception.InvalidException;
import com.priretec.fido.uaf.exception.UAFException;
import com.priretec.fido.uaf.processor.RegReq;
import com.priretec.fido.util.Base64Wrapper;
import com.priretec.fido.uaf.util.ObjectCheck;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;
import com.google.gson.Gson;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.tokenmanager.CertificateUtil;

import java.io.UnsupportedEncodingException;

public class FinalChallengeParams implements UAFObject {
	private static final String CLASS_NAME = "FinalChallengeParams";
	private String appID;
	private String challenge;
	private String facetID;
	private ChannelBinding channelBinding;
	/**
	 * Being transient, this field is neither written nor read by Gson, so setTrustedFacets is the
	 * only way it gets a value.
	 */
	private transient TrustedFacets trustedFacets;

	private final int appIDMaxSize = 512;
	private final int challengeMaxSize = 64;
	private final int challengeMinSize = 8;
	private final int facetIDMaxSize = 512;

	/**
	 * Decodes an encoded parameter string, replaces only its challenge and re-encodes it, so every
	 * other field keeps its decoded value. Returns null if an InvalidException is raised.
	 */
	public static String getNewFinalChallengeParams(String strFinalChallengeParams, String challenge) {

		FinalChallengeParams finalChallengeParams = new FinalChallengeParams();
		try {
			// keeps the InvalidException handler valid for the compiler
			if (false) {
				throw (InvalidException) null;
			}
			finalChallengeParams.fromJson2(strFinalChallengeParams);
			finalChallengeParams.setChallenge(challenge);
			return finalChallengeParams.toJson10();
		} catch (InvalidException e) {
			return null;
		}

	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public String getChallenge() {
		return challenge;
	}

	public ChannelBinding getChannelBinding() {
		return channelBinding;
	}

	public String getAppID() {
		return appID;
	}

	public String getFacetID() {
		return facetID;
	}

	public void setFacetID(String facetID) {
		this.facetID = facetID;
	}

	public void setChannelBinding(ChannelBinding channelBinding) {
		this.channelBinding = channelBinding;
	}

	public void setChallenge(String challenge) {
		this.challenge = challenge;
	}

	@Override
	public String toJson10() {

		Gson gson = GsonHolder.GSON;
		String json = gson.toJson(this);
		String url64 = null;
		try {
			url64 = Base64Wrapper.encodeUrlSafeToString(json.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			OnePassLogger.e(CLASS_NAME, RegReq.unmaskString(""), e.getMessage());
		}
		return url64;
	}

	/**
	 * Expects URL-safe Base64 text. It decodes the text, reads the bytes as UTF-8 JSON and copies
	 * appID, challenge, facetID and channelBinding from a temporary instance, leaving
	 * trustedFacets untouched.
	 */
	@Override
	public void fromJson2(String json) {
		byte[] src = Base64Wrapper.decodeUrlSafeFromString(json);
		String fcp = null;
		try {
			fcp = new String(src, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			OnePassLogger.e(CLASS_NAME, RegReq.unmaskString(""), e.getMessage());
		}
		Gson gson = GsonHolder.GSON;
		FinalChallengeParams tempFCP = gson.fromJson(fcp, this.getClass());

		this.appID = tempFCP.getAppID();
		this.challenge = tempFCP.getChallenge();
		this.facetID = tempFCP.getFacetID();
		this.channelBinding = tempFCP.getChannelBinding();
	}

	/**
	 * appID and challenge must match exactly, and this.facetID must be among fcp's trusted facets.
	 * The channel binding is compared through ChannelBinding.matches only when
	 * verifyChannelBinding is true. Each failure throws UAFException instead of returning false,
	 * so any normal return is true. This instance's appID and challenge must be non-null, and so
	 * must channelBinding when the binding is checked.
	 */
	public boolean verifyAgainst(FinalChallengeParams fcp, boolean verifyChannelBinding) throws UAFException {
		
		// check appID
		if (!appID.equals(fcp.getAppID())) {
			throw new UAFException(1498, CertificateUtil.unscramble(""));
		}

		// check challenge
		if (!challenge.equals(fcp.getChallenge())) {
			throw new UAFException(1498, RegReq.unmaskString(""));
		}

		// check facetID
		if(!fcp.getTrustedFacets().containsId(this.facetID)){
            throw new UAFException(1498, CertificateUtil.unscramble(""));
        }

		// check channel binding
		if (verifyChannelBinding && !channelBinding.matches(fcp.getChannelBinding())) {
			throw new UAFException(1490);
		}

		return true;
	}

	/**
	 * appID must be 1 to 512 characters and challenge 8 to 64, so a 7-character challenge fails
	 * the minimum. facetID must be 1 to 512 characters, and channelBinding must pass the not-null
	 * and not-empty checks.
	 */
	@Override
	public void validate() throws InvalidException {

		ObjectCheck objectCheck = new ObjectCheck(getClass().getName());
		// check appID
		objectCheck.setObj(appID);
		objectCheck.checkNotNull();
		objectCheck.checkNotEmpty();
		objectCheck.checkMaxLength(appIDMaxSize);

		// check challenge
		objectCheck.setObj(challenge);
		objectCheck.checkNotNull();
		objectCheck.checkNotEmpty();
		objectCheck.checkMaxLength(challengeMaxSize);
		objectCheck.checkMinLength(challengeMinSize);

		// check facetID
		objectCheck.setObj(facetID);
		objectCheck.checkNotNull();
		objectCheck.checkNotEmpty();
		objectCheck.checkMaxLength(facetIDMaxSize);

		// check channel binding
		objectCheck.setObj(channelBinding);
		objectCheck.checkNotNull();
		objectCheck.checkNotEmpty();
	}

	public void setTrustedFacets(TrustedFacets trustedFacets) {
		this.trustedFacets = trustedFacets;
	}

	public TrustedFacets getTrustedFacets() {
		return this.trustedFacets;
	}

}
