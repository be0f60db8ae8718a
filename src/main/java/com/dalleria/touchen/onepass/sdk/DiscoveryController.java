/*
 * Works out which authenticators the device can use for an app's request and returns the answer to
 * the app. start stores the context, reads the request id and facet list from the intent, then
 * posts a DISCOVER message to discoveryHandler, which passes responseHandler along as the reply
 * target. collectAaids gathers the discovered aaids and must run before matchAuthenticators, which
 * keeps the facets equal to them. sendResponse then packs the matches, clears the values shared
 * through OPDataManager and hands the bundle to OnePassManager.ResponseToApp under the request id.
 */
package com.dalleria.touchen.onepass.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.priretec.fido.uaf.application.Authenticator;
import com.priretec.fido.uaf.application.DiscoveryData;
import com.priretec.fido.uaf.protocol.AttestationCertificateChain;
import com.priretec.fido.uaf.protocol.TrustedFacets;
import com.dalleria.common.OPHandler;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.common.RaonResultCode;
import com.dalleria.touchen.onepass.sdk.common.RaonUtil;
import com.dalleria.touchen.onepass.sdk.datastore.OPDataManager;

import java.util.ArrayList;

/**
 * Discovery로 얻은 인증장치 리스트를 앱이 넘겨 준 리스트와 match해서
 * 지원 여부와 사용 가능한 인증장치 리스트를 앱에 보낸다.
 */
public class DiscoveryController {

	private static final String TAG = "OPDiscoveryActivity";

	/**
	 * This is added to 3500 to form the message code in start; with the default 0, start posts
	 * 3500.
	 */
	int requestIndex = 0;

	/**
	 * checkFacets sets these true when a facet contains the respective marker. A facet that passes
	 * the first test is not checked against the second.
	 */
	private boolean hasRegFacet = false;
	private boolean hasAuthFacet = false;

	/**
	 * String Array.<br>
	 * 앱이 Intent에 포함해서 넘겨 준 list.<br>
	 */
	private String[] facets;

	/**
	 * String Array. <br>
	 * Discovery로 얻은 사용 가능한 인증장치의 aaid list.
	 */
	private ArrayList<String> aaidList = null;

	/**
	 * String Array.<br>
	 * 앱에서 넘겨 받은 facets과 aaid list를 매칭해서
	 * supportedaaids로 보내기 위한 리스트.
	 */
	private ArrayList<String> matchedAaids = null;

	/**
	 * parseIntent resets this to 0, and matchAuthenticators later sets it to the number of
	 * collected aaids to scan.
	 */
	private int availableCount;
	/**
	 * Set by start and read by DiscoveryHandler to build the client-list activity and send its
	 * intent.
	 */
	Context context = null;

	/**
	 * Routes the result in sendResponse. If a later intent lacks the extra, the value from an
	 * earlier start is kept; if none was ever read, it stays null and this is only logged.
	 */
	private String requestId;

	private int retryCount;

	/**
	 * Given to the client-list activity by DiscoveryHandler, so replies come back through a
	 * handler bound to this controller.
	 */
	OPHandler responseHandler = new DiscoveryHandler2(this);

	/**
	 * Receives the message posted by start, so the client request is sent from this handler rather
	 * than inside start.
	 */
	private OPHandler discoveryHandler = new DiscoveryHandler(this);

	private void checkFacets() {
		OnePassLogger.d(TAG, TrustedFacets.decodeString(""), AttestationCertificateChain.unmaskString(""));
		// Because of the else-if, one facet can set at most one of the two flags.
		for (String facet : facets) {
			if (facet.contains(TrustedFacets.decodeString(""))) {
				hasAuthFacet = true;
			} else if (facet.contains(AttestationCertificateChain.unmaskString(""))) {
				hasRegFacet = true;
			}
		}
		OnePassLogger.d(TAG, TrustedFacets.decodeString(""), AttestationCertificateChain.unmaskString(""));
	}

	public void start(Intent callbackIntent, Context context) {
		OnePassLogger.d(TAG, TrustedFacets.decodeString(""), AttestationCertificateChain.unmaskString(""));
		// Set before the message is posted, because DiscoveryHandler reads controller.context to
		// create the activity and send the intent.
		this.context = context;
		parseIntent(callbackIntent);
		Message msg = new Message();
		msg.what = requestIndex + 3500;
		Bundle data = new Bundle();

		data.putString("Type", "DISCOVER");
		msg.setData(data);
		discoveryHandler.sendMessage(msg);
		OnePassLogger.d(TAG, TrustedFacets.decodeString(""), AttestationCertificateChain.unmaskString(""));
	}

	private void parseIntent(Intent callbackIntent) {
		OnePassLogger.d(TAG, TrustedFacets.decodeString(""), AttestationCertificateChain.unmaskString(""));
		// A null intent leaves facets, requestId and aaidList as they were and also skips the
		// matchedAaids reset below.
		if (callbackIntent == null) {
			OnePassLogger.e(TAG, TrustedFacets.decodeString(""), AttestationCertificateChain.unmaskString(""));
			OnePassLogger.d(TAG, TrustedFacets.decodeString(""), AttestationCertificateChain.unmaskString(""));
			return;
		}
		if (callbackIntent.hasExtra(TrustedFacets.decodeString(""))) {
			requestId = callbackIntent.getStringExtra(AttestationCertificateChain.unmaskString(""));
		}
		if(requestId == null) {
			OnePassLogger.w(TAG, TrustedFacets.decodeString(""), AttestationCertificateChain.unmaskString(""));
		}

		availableCount = 0;
		if (callbackIntent.hasExtra(TrustedFacets.decodeString(""))) {
			facets = callbackIntent.getStringArrayExtra(AttestationCertificateChain.unmaskString(""));
			// Shares the facet list through OPDataManager; clearState sets it back to null.
			OPDataManager.setValues(facets);
			// 라온 인증장치가 아닌 항목이 하나라도 있으면 표시
			for(String item : facets){
				if(item != null && !item.isEmpty() && !RaonUtil.IsRaonAuthenticator(item)) {
					OPDataManager.setReady(true);
					break;
				}
			}
			checkFacets();
			// aaidList is created only when facets are supplied. collectAaids and
			// matchAuthenticators touch it only when facets is non-empty.
			if (aaidList == null) {
				aaidList = new ArrayList<String>();
			}
		}
		// Cleared so that matches from an earlier run are not reported if matching does not run
		// this time.
		matchedAaids = null;
		OnePassLogger.d(TAG, TrustedFacets.decodeString(""), AttestationCertificateChain.unmaskString(""));
	}

	/**
	 * Appends the aaid of every available authenticator to aaidList, so repeated calls add
	 * duplicates. It records the authenticator count and returns 0 in every case.
	 */
	final int collectAaids(DiscoveryData data) {
		OnePassLogger.d(TAG, TrustedFacets.decodeString(""), AttestationCertificateChain.unmaskString(""));
		if (facets != null && facets.length > 0 && data != null && data.getAvailableAuthenticators() != null) {
			availableCount = data.getAvailableAuthenticators().length;
			for (Authenticator authenticator : data.getAvailableAuthenticators()) {
				aaidList.add(authenticator.getAaid());
			} // end for authenticators
		}
		OnePassLogger.d(TAG, TrustedFacets.decodeString(""), AttestationCertificateChain.unmaskString(""));
		return 0;
	}

	/**
	 * For each collected aaid, it adds the first facet equal to it ignoring case, so matchedAaids
	 * keeps the app's spelling. For example, aaidList [AB12, CD34] with facets [ab12, ef56] gives
	 * matchedAaids [ab12] and returns 1.
	 */
	int matchAuthenticators(DiscoveryData data) {
		OnePassLogger.d(TAG, TrustedFacets.decodeString(""), AttestationCertificateChain.unmaskString(""));
		int matchCount = 0;
		if (facets != null && facets.length > 0 && data != null && data.getAvailableAuthenticators() != null) {
			availableCount = data.getAvailableAuthenticators().length;
			availableCount = aaidList.size();
			// A fresh list is built on each run that passes the check, replacing any earlier
			// matches.
			matchedAaids = new ArrayList<String>();

			for (int i=0; i<availableCount; i++) {
				for (String facet : facets) {
					if (facet.equalsIgnoreCase(aaidList.get(i))) {
						matchedAaids.add(facet);
						++matchCount;
						break;
					}
				}
			}
		}
		OnePassLogger.i(TAG, TrustedFacets.decodeString(""), AttestationCertificateChain.unmaskString("") + matchCount);
		OnePassLogger.d(TAG, TrustedFacets.decodeString(""), AttestationCertificateChain.unmaskString(""));
		return matchCount;
	}

	/**
	 * 앱으로 결과 callback 전송
	 * @param resultCode 결과 코드
	 * @param resultMsg 결과 메시지
	 */
	void sendResponse(int resultCode, String resultMsg) {
		OnePassLogger.d(TAG, TrustedFacets.decodeString(""), AttestationCertificateChain.unmaskString(""));

		int intentResultCode = RaonResultCode.getTypedCode(resultCode);
		int allowedaaidcount = 0;
		boolean issupporteddevice = false;
		Bundle result = new Bundle();
		// Only a non-empty match list adds supportedaaids and sets issupporteddevice. Otherwise
		// the bundle carries count 0, false, and no supportedaaids key.
		if(matchedAaids != null && matchedAaids.size() > 0) {
			issupporteddevice = true;
			allowedaaidcount = matchedAaids.size();
			result.putStringArray("supportedaaids", matchedAaids.toArray(new String[allowedaaidcount]));
		}
		OnePassLogger.i(TAG, TrustedFacets.decodeString(""), AttestationCertificateChain.unmaskString("") + intentResultCode + TrustedFacets.decodeString("")+resultCode+AttestationCertificateChain.unmaskString(""));
		OnePassLogger.i(TAG, TrustedFacets.decodeString(""), AttestationCertificateChain.unmaskString("") + resultMsg);
		OnePassLogger.i(TAG, TrustedFacets.decodeString(""), AttestationCertificateChain.unmaskString("") + issupporteddevice);
		result.putInt("resultCode", resultCode);
		result.putString("resultMsg", resultMsg);
		result.putInt("allowedaaidcount", allowedaaidcount);
		result.putBoolean("issupporteddevice", issupporteddevice);

		// clearState runs before ResponseToApp, so the OPDataManager values are already null when
		// the app receives the result.
		clearState();
		OnePassManager.ResponseToApp(requestId, result);

		facets = null;
		aaidList = null;

		OnePassLogger.d(TAG, TrustedFacets.decodeString(""), AttestationCertificateChain.unmaskString(""));
	}

	/**
	 * 상태 정리.
	 */
	private void clearState() {
		OnePassLogger.d(TAG, "release", TrustedFacets.decodeString(""));
		// Nulls the facet list shared in parseIntent, together with the stored config.
		OPDataManager.setValues((String[])null);
		OPDataManager.setConfig(null);

		facets = null;
		aaidList = null;

		OnePassLogger.d(TAG, "release", AttestationCertificateChain.unmaskString(""));
	}
}
