/*
 * Signs transaction data with a biometric-protected key, reports the outcome to a server and hands
 * the signed output back through an Android Handler. handleSignJob takes one of three paths (a
 * single transaction, a transaction list, or multi-sign entries), checks inputs against
 * expectedHashes on the first two, and calls signPdf, signP7 or signMulti. Each of those loads the
 * unwrapped key, encrypted private key and certificate from OPBioAuthKeyManager, and the key
 * buffers are wiped afterwards. The sign calls return a Bundle in which resultCode 1200 alone
 * counts as success; results are kept in instance fields and posted as ReportP7SignContext JSON
 * with RaonHttpRequest.response. sendResult copies those fields into a Message for resultHandler
 * and then runs clearState, so jobInfo must already be set, and setContext must be called before
 * the instance is reused.
 */
package com.dalleria.touchen.onepass.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.priretec.fido.uaf.auth.crypto.SignatureVerifier;
import com.priretec.fido.uaf.processor.RegReq;
import com.priretec.fido.util.Base64Wrapper;
import com.google.gson.JsonArray;
import com.dalleria.common.OPHandler;
import com.dalleria.common.context.data.ResponseMultiSignDataContext;
import com.dalleria.common.error.OPException;
import com.dalleria.common.http.RaonHttpRequest;
import com.dalleria.common.logger.OPLoggerManager;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.biocertmanager.OPBioCertManager;
import com.dalleria.touchen.onepass.biocertmanager.OPCertManagerHelper;
import com.dalleria.touchen.onepass.sdk.common.RaonUtil;
import com.dalleria.touchen.onepass.sdk.context.MultiSignDataContext;
import com.dalleria.touchen.onepass.sdk.context.ReportP7SignContext;
import com.dalleria.touchen.onepass.sdk.datastore.OPDataManager;
import com.dalleria.touchen.onepass.sdk.datastore.ServerConfig;
import com.dalleria.touchen.onepass.sdk.structs.InfoJob;
import com.dalleria.touchen.onepass.sdk.tokenmanager.biotoken.OPBioAuthKeyManager;

import java.util.Arrays;

public class SignJobHandler {

	private static final String LOG_TAG = "OPPkcs7Sign";

	/**
	 * Set at the start of handleSignJob; signMulti reads its issue type and sendResult reads its
	 * main job and trans type, so both depend on a job having been handled first.
	 */
	private InfoJob jobInfo;
	private Context context;
	private OPHandler responseHandler;
	private Handler resultHandler;
	/**
	 * Output of the single-transaction path; sendResult adds it under a PDF or p7 key depending on
	 * the job's trans type.
	 */
	private byte[] signedData = null;
	/**
	 * One row per entry of the transaction list; rows after a failed item stay null.
	 */
	private byte[][] transactionSignedData = null;
	private ResponseMultiSignDataContext[] multiSignResponses;
	/**
	 * Taken from the last successful sign Bundle on each path and passed through as RValue.
	 */
	private byte[] rValue = null;

	/**
	 * Null disables the hash check entirely; otherwise entry i must equal the decoded transaction
	 * i.
	 */
	private byte[][] expectedHashes = null;

	/**
	 * Only added to the result bundle when non-null and non-empty; clearState resets both this and
	 * sessionKey.
	 */
	String jsonWebToken = null;
	String sessionKey = null;
	/**
	 * Certificate from the most recent sign call that returned without throwing; sendResult
	 * encodes it and then wipes it.
	 */
	private byte[] certificate = null;

	public SignJobHandler(Context ctx, Handler resultHandler) {
		// The response handler is built around this instance so the server reply can reach it.
		responseHandler = new RegistrationResponseHandler(this);
		this.context = ctx;
		this.resultHandler = resultHandler;
	}

	// Undoes the alternating XOR mask (0x01 / 0x55) applied from the end of the string
	public static String decodeString(String s) {
		int length = s.length();
		char[] chars = new char[length];
		// Walks from the last character toward the front, two at a time: the character at i is
		// XORed with 1 and the one before it with 0x55. For length 4 that gives index 3 ^1, index
		// 2 ^0x55, index 1 ^1, index 0 ^0x55; for odd length 3, index 0 gets ^1 and the loop stops
		// because prev is -1.
		int i = length - 1;
		while (i >= 0) {
			char ch = s.charAt(i);
			int prev = i - 1;
			chars[i] = (char) (ch ^ 1);
			if (prev < 0) {
				break;
			}
			i -= 2;
			chars[prev] = (char) (s.charAt(prev) ^ 0x55);
		}
		return new String(chars);
	}

	/**
	 * Signs one transaction through OPBioCertManager.pdfSign and returns its Bundle unchanged on
	 * success. The three key inputs are checked in a fixed order, so 6065, 6066 and 6067 tell
	 * which one was null first; an OPException keeps its own code, and any other exception becomes
	 * 6063.
	 */
	private Bundle signPdf(byte[] transaction, byte[] signReqDt) {
		OnePassLogger.d(LOG_TAG, SignatureVerifier.d(""), RegReq.d(""));
		Bundle returnBundle = new Bundle();
		byte[] unwrappedKey = null;
		byte[] enckey = null;
		byte[] cert = null ;
		try {
			OPBioAuthKeyManager keyManager = null;
			keyManager = OPBioAuthKeyManager.getInstance(context);
			unwrappedKey = keyManager.unwrapKey();
			enckey = keyManager.getEncPrivateKey();
			cert = keyManager.loadCertificate();

			if(unwrappedKey == null) {
				OnePassLogger.e(LOG_TAG, SignatureVerifier.d(""), RegReq.d(""));
				returnBundle.putInt("resultCode", 6065);
				returnBundle.putString("resultMsg", SignatureVerifier.d(""));
				OnePassLogger.d(LOG_TAG, RegReq.d(""), SignatureVerifier.d(""));
				return returnBundle;
			} else if(enckey == null){
				OnePassLogger.e(LOG_TAG, RegReq.d(""), SignatureVerifier.d(""));
				returnBundle.putInt("resultCode", 6066);
				returnBundle.putString("resultMsg", RegReq.d(""));
				OnePassLogger.d(LOG_TAG, SignatureVerifier.d(""), RegReq.d(""));
				return returnBundle;
			} else if(cert == null) {
				OnePassLogger.e(LOG_TAG, SignatureVerifier.d(""), RegReq.d(""));
				returnBundle.putInt("resultCode", 6067);
				returnBundle.putString("resultMsg", SignatureVerifier.d(""));
				OnePassLogger.d(LOG_TAG, RegReq.d(""), SignatureVerifier.d(""));
				return returnBundle;
			}

			OPBioCertManager biocertmanager = new OPBioCertManager(context);
			// The returned Bundle replaces the local one, so resultCode, resultMsg and signedData
			// come from pdfSign itself.
			returnBundle = biocertmanager.pdfSign(transaction, cert, enckey, unwrappedKey, signReqDt);
			// Stored whenever pdfSign returns without throwing, regardless of the resultCode
			// inside the Bundle.
			this.certificate = cert;
		} catch(OPException oe) {
			OnePassLogger.e(LOG_TAG, RegReq.d(""), SignatureVerifier.d("") + oe.getMessage());
			OnePassLogger.e(LOG_TAG, RegReq.d(""), SignatureVerifier.d("") + oe.getCode());
			returnBundle.putInt("resultCode", oe.getCode());
			returnBundle.putString("resultMsg", oe.getMessage());
			OnePassLogger.d(LOG_TAG, RegReq.d(""), SignatureVerifier.d(""));
			return returnBundle;
		} catch(Exception e) {
			OnePassLogger.e(LOG_TAG, RegReq.d(""), SignatureVerifier.d("") + e.getMessage());
			returnBundle.putInt("resultCode", 6063);
			returnBundle.putString("resultMsg", e.getMessage());
			OnePassLogger.d(LOG_TAG, RegReq.d(""), SignatureVerifier.d(""));
			return returnBundle;
		} finally {
			// The finally block also runs on the early returns above, so the key buffers are wiped
			// on every exit; cert is not wiped here because sendResult still needs it.
			wipeBytes(enckey);
			wipeBytes(unwrappedKey);
			wipeBytes(null);
			wipeBytes(null);
		}
		OnePassLogger.d(LOG_TAG, RegReq.d(""), SignatureVerifier.d(""));
		return returnBundle;
	}

	/**
	 * Returns the unwrapped key or null; exceptions are logged and swallowed, and the caller owns
	 * the returned buffer.
	 */
	private byte[] loadKeyBytes() {
		OnePassLogger.d(LOG_TAG, RegReq.d(""), SignatureVerifier.d(""));
		byte[] bs = null;
		try {
			OPBioAuthKeyManager keyManager = OPBioAuthKeyManager.getInstance(context);
			bs = keyManager.unwrapKey();		
		} catch (Exception e) {
			OnePassLogger.e(LOG_TAG, RegReq.d(""), SignatureVerifier.d("") + e.getMessage());
		}
		if (bs == null) {
			OnePassLogger.w(LOG_TAG, RegReq.d(""), SignatureVerifier.d(""));
		}
		OnePassLogger.d(LOG_TAG, RegReq.d(""), SignatureVerifier.d(""));
		return bs;
	}

	/**
	 * Exactly one branch runs: a non-null transaction wins, then multi-sign data when the
	 * transaction list is null, otherwise the transaction list. Whatever the outcome, a report is
	 * posted to the server; only an exception skips the report and calls sendResult with 6039
	 * instead.
	 */
	public void handleSignJob(InfoJob jobInfo) {
		try {
			this.jobInfo = jobInfo;

			String tTy = jobInfo.getTransType();
			// Keeps tTy non-null for the equalsIgnoreCase checks that pick signPdf or signP7.
			if(tTy == null) {
				tTy = "";
			}
			int signResult = 0;
			String message = "";

			// This local shadows the Context field, which is why the request below uses
			// this.context.
			ReportP7SignContext context = new ReportP7SignContext();

			if(jobInfo.getTransaction() != null) 
			{
				// A single transaction is checked as a one-element array, so a non-null
				// expectedHashes must hold exactly one entry or the job fails with 6057.
				if(verifyHashes(new String[] {jobInfo.getTransaction()})){
					byte[] temp = Base64Wrapper.decodeUrlSafeFromString(jobInfo.getTransaction());
					String decodingData = new String(temp);
					Bundle signedResultData;
					if("".equalsIgnoreCase(tTy)){
						signedResultData = signPdf(temp, jobInfo.getSignReqDt());
					}else{
						signedResultData = signP7(temp, jobInfo.getSignReqDt());
					}

					signResult = signedResultData.getInt("resultCode");
					message = signedResultData.getString("resultMsg");
					// Only a 1200 result stores signed data; any other code still flows into the
					// report through signResult and message.
					if(signResult == 1200) {
						signedData = signedResultData.getByteArray("signedData");

						OnePassLogger.i(LOG_TAG, RegReq.d(""), SignatureVerifier.d("") + Base64.encodeToString(signedData, Base64.NO_WRAP));
						context.setSignedData(Base64.encodeToString(signedData, Base64.NO_WRAP));
						
						rValue = signedResultData.getByteArray(RegReq.d(""));

					}
				}else{
					message = SignatureVerifier.d("");
					signResult = 6057;
				}
			}
			else if(jobInfo.getTransactionList() == null)
			{
				// A null or zero-length multi-sign array ends in 6081 without touching any key.
				if(jobInfo.getMultiSignData() != null && jobInfo.getMultiSignData().length > 0){
					Bundle signedResultData;

					MultiSignDataContext[] multis = jobInfo.getMultiSignData();
					signedResultData = signMulti(multis);
					signResult = signedResultData.getInt("resultCode");
					if(signResult == 1200){
						multiSignResponses = (ResponseMultiSignDataContext[])signedResultData.getParcelableArray("signedData");
						if(OPLoggerManager.GetIsWritableLog()) {
							OnePassLogger.i(LOG_TAG, RegReq.d(""), SignatureVerifier.d("") + multiSignResponses.length);
							for (ResponseMultiSignDataContext multiSignDataContext : multiSignResponses) {
								OnePassLogger.i(LOG_TAG, RegReq.d(""), SignatureVerifier.d("") + multiSignDataContext.toJSON());
							}
						}

						context.setMultiSignedData(multiSignResponses);
						rValue = signedResultData.getByteArray(RegReq.d(""));

					}
				}else{
					message = SignatureVerifier.d("");
					signResult = 6081;
				}
			}else{
				// Both arrays are allocated before the hash check, so transactionSignedData is
				// non-null even when verification fails or signing stops early.
				String[] transactionList = jobInfo.getTransactionList();	
				transactionSignedData = new byte[transactionList.length][];
				String[] signedListData = new String[transactionList.length];
				
				if(verifyHashes(transactionList)){
					Bundle signedResultData = null;
					signResult = 0;
					// Each item is signed with freshly loaded keys and the loop stops at the first
					// non-1200 result. For three items where the second returns 6063, row 0 is
					// filled, rows 1 and 2 stay null, and signResult and message hold 6063 and its
					// text.
					for (int i = 0; i < transactionList.length; i++) {
						byte[] temp = Base64Wrapper.decodeUrlSafeFromString(transactionList[i]);
						
						if("".equalsIgnoreCase(tTy)){
							signedResultData = signPdf(temp, jobInfo.getSignReqDt());
						}else{
							signedResultData = signP7(temp, jobInfo.getSignReqDt());
						}
						
						signResult = signedResultData.getInt("resultCode");
						message = signedResultData.getString("resultMsg");
						if(signResult == 1200) {
							transactionSignedData[i] = signedResultData.getByteArray("signedData");
							signedListData[i] = Base64.encodeToString(transactionSignedData[i], Base64.NO_WRAP);
						}
						else {
							break;
						}
					}
					// With an empty list the loop never runs, signResult stays 0 and
					// signedResultData stays null, so this guard also keeps the Bundle read below
					// from running.
					if(signResult == 1200) {
						rValue = signedResultData.getByteArray(RegReq.d(""));

						OnePassLogger.i(LOG_TAG, SignatureVerifier.d(""), RegReq.d("") + signedListData);
						 context.setSignedDataList(signedListData);
					}
				}else{
					message = SignatureVerifier.d("");
					signResult = 6057;
				}
			}


			context.setTrId(OPDataManager.getAuthId());
			// Success is reported with a fixed result string; any other outcome sends the numeric
			// code as text.
			if(signResult == 1200) {
				context.setResultCode("");
			}else {
				context.setResultCode(String.valueOf(signResult));
			}
			context.setResultMessage(message);
			String transaction = context.toJSON();
			
			// The report goes to the device business URL from ServerConfig, and the reply is
			// handed to responseHandler.
			RaonHttpRequest.response(this.context, ServerConfig.getDeviceBizUrl(), "", transaction, responseHandler);		
		} catch (Exception e) {
			OnePassLogger.e(LOG_TAG, RegReq.d(""), SignatureVerifier.d("") + e.getMessage());
			sendResult(6039, RegReq.d(""));
		}
		OnePassLogger.d(LOG_TAG, SignatureVerifier.d(""), RegReq.d(""));
	}
	

	/**
	 * Same flow, codes and cleanup as signPdf, but delegates to OPBioCertManager.p7Sign.
	 */
	private Bundle signP7(byte[] transaction, byte[] signReqDt) {
		OnePassLogger.d(LOG_TAG, SignatureVerifier.d(""), RegReq.d(""));
		Bundle returnBundle = new Bundle();
		byte[] unwrappedKey = null;
		byte[] enckey = null;
		byte[] cert = null ;
		try {
			OPBioAuthKeyManager keyManager = null;
			keyManager = OPBioAuthKeyManager.getInstance(context);
			unwrappedKey = keyManager.unwrapKey();
			enckey = keyManager.getEncPrivateKey();
			cert = keyManager.loadCertificate();

			if(unwrappedKey == null) {
				OnePassLogger.e(LOG_TAG, SignatureVerifier.d(""), RegReq.d(""));
				returnBundle.putInt("resultCode", 6065);
				returnBundle.putString("resultMsg", SignatureVerifier.d(""));
				OnePassLogger.d(LOG_TAG, RegReq.d(""), SignatureVerifier.d(""));
				return returnBundle;
			} else if(enckey == null){
				OnePassLogger.e(LOG_TAG, RegReq.d(""), SignatureVerifier.d(""));
				returnBundle.putInt("resultCode", 6066);
				returnBundle.putString("resultMsg", RegReq.d(""));
				OnePassLogger.d(LOG_TAG, SignatureVerifier.d(""), RegReq.d(""));
				return returnBundle;
			} else if(cert == null) {
				OnePassLogger.e(LOG_TAG, SignatureVerifier.d(""), RegReq.d(""));
				returnBundle.putInt("resultCode", 6067);
				returnBundle.putString("resultMsg", SignatureVerifier.d(""));
				OnePassLogger.d(LOG_TAG, RegReq.d(""), SignatureVerifier.d(""));
				return returnBundle;
			}

			OPBioCertManager biocertmanager = new OPBioCertManager(context);
			returnBundle = biocertmanager.p7Sign(transaction, cert, enckey, unwrappedKey, signReqDt);
			this.certificate = cert;
		} catch(OPException oe) {
			OnePassLogger.e(LOG_TAG, RegReq.d(""), SignatureVerifier.d("") + oe.getMessage());
			OnePassLogger.e(LOG_TAG, RegReq.d(""), SignatureVerifier.d("") + oe.getCode());
			returnBundle.putInt("resultCode", oe.getCode());
			returnBundle.putString("resultMsg", oe.getMessage());
			OnePassLogger.d(LOG_TAG, RegReq.d(""), SignatureVerifier.d(""));
			return returnBundle;
		} catch(Exception e) {
			OnePassLogger.e(LOG_TAG, RegReq.d(""), SignatureVerifier.d("") + e.getMessage());
			returnBundle.putInt("resultCode", 6063);
			returnBundle.putString("resultMsg", e.getMessage());
			OnePassLogger.d(LOG_TAG, RegReq.d(""), SignatureVerifier.d(""));
			return returnBundle;
		} finally {
			wipeBytes(enckey);
			wipeBytes(unwrappedKey);
			wipeBytes(null);
			wipeBytes(null);
		}
		OnePassLogger.d(LOG_TAG, RegReq.d(""), SignatureVerifier.d(""));
		return returnBundle;
	}

	/**
	 * Signs every entry with one set of loaded key material through the helper chosen by the job's
	 * issue type. It returns the failing entry's Bundle at the first non-1200 result; otherwise it
	 * adds the response array under signedData to the last entry's Bundle, so its resultCode is
	 * 1200. Only OPException is caught here; other exceptions reach handleSignJob after the
	 * finally wipes the keys.
	 */
	private Bundle signMulti(MultiSignDataContext[] multis){
		OnePassLogger.d(LOG_TAG, RegReq.d(""), SignatureVerifier.d(""));
		byte[] unwrappedKey = null;
		byte[] enckey = null;
		byte[] cert = null;
		OPCertManagerHelper bioCertManager;
		Bundle returnBundle = new Bundle();
		int result = 0;
		try {
			OPBioAuthKeyManager keyManager = OPBioAuthKeyManager.getInstance(context);
			unwrappedKey = keyManager.unwrapKey();
			enckey = keyManager.getEncPrivateKey();
			cert = keyManager.loadCertificate();

			if(unwrappedKey == null) {
				OnePassLogger.e(LOG_TAG, RegReq.d(""), SignatureVerifier.d(""));
				returnBundle.putInt("resultCode", 6065);
				returnBundle.putString("resultMsg", RegReq.d(""));
				OnePassLogger.d(LOG_TAG, SignatureVerifier.d(""), RegReq.d(""));
				return returnBundle;
			} else if(enckey == null){
				OnePassLogger.e(LOG_TAG, SignatureVerifier.d(""), RegReq.d(""));
				returnBundle.putInt("resultCode", 6066);
				returnBundle.putString("resultMsg", SignatureVerifier.d(""));
				OnePassLogger.d(LOG_TAG, RegReq.d(""), SignatureVerifier.d(""));
				return returnBundle;
			}else if(cert == null) {
				OnePassLogger.e(LOG_TAG, RegReq.d(""), SignatureVerifier.d(""));
				returnBundle.putInt("resultCode", 6067);
				returnBundle.putString("resultMsg", RegReq.d(""));
				OnePassLogger.d(LOG_TAG, SignatureVerifier.d(""), RegReq.d(""));
				return returnBundle;
			}

			// Reads the job field, so handleSignJob must have stored jobInfo before this runs.
			String issueType = jobInfo.getIssueType();
			if(issueType == null) {
				issueType = "";			
			}
			
			bioCertManager = OPCertManagerHelper.getInstance(issueType, context);
			
			
			String signType;
			// Responses keep the same index as their input entries.
			ResponseMultiSignDataContext[] parcelArray = new ResponseMultiSignDataContext[multis.length];
			
			for (int i = 0; i < multis.length; i++) {
				MultiSignDataContext data = multis[i];
				signType = data.getSignType();
				OnePassLogger.i(LOG_TAG, SignatureVerifier.d(""), RegReq.d("") + signType);
				if("".equals(signType)){
					// When the issue type matches this literal the entry's request date is passed;
					// otherwise null is passed.
					if(SignatureVerifier.d("").equalsIgnoreCase(issueType)){
						returnBundle = bioCertManager.p1Sign(data.getTranDataToByte(), cert, enckey, unwrappedKey, data.getSignReqDtToByte());
					}else{
						returnBundle = bioCertManager.p1Sign(data.getTranDataToByte(), cert, enckey, unwrappedKey, null);
					}
				}else if("".equals(signType)){
					OnePassLogger.i(LOG_TAG, RegReq.d(""), SignatureVerifier.d("") + data.getTranType());
					if("".equalsIgnoreCase(data.getTranType())){
						returnBundle = bioCertManager.pdfSign(data.getTranDataToByte(), cert, enckey, unwrappedKey, data.getSignReqDtToByte());
					}else{
						returnBundle = bioCertManager.p7Sign(data.getTranDataToByte(), cert, enckey, unwrappedKey, data.getSignReqDtToByte());
					}
			
				}
				
				// Bundle.getInt returns 0 for a missing key, so a Bundle without resultCode also
				// ends the loop.
				result = returnBundle.getInt("resultCode");
				if(result == 1200){
					ResponseMultiSignDataContext parcelData = new ResponseMultiSignDataContext();
					parcelData.setSignReqId(data.getSignReqId());
					parcelData.setSignType(data.getSignType());
					parcelData.setTranType(data.getTranType());
					
					byte[] signData = returnBundle.getByteArray("signedData");
					
					parcelData.setSignedData(Base64.encodeToString(signData, Base64.NO_WRAP));
					parcelArray[i] = parcelData;
				}else{
					return returnBundle;
				}
			}
			
			

			returnBundle.putParcelableArray("signedData", parcelArray);
			// Stored only when every entry succeeded; an early return leaves the previous
			// certificate in place.
			certificate = cert;
			
		}catch (OPException oe) {
			OnePassLogger.e(LOG_TAG, RegReq.d(""), SignatureVerifier.d("") + oe.getMessage());
			OnePassLogger.e(LOG_TAG, RegReq.d(""), SignatureVerifier.d("") + oe.getCode());
			returnBundle.putInt("resultCode", oe.getCode());
			returnBundle.putString("resultMsg", oe.getMessage());
		}finally {
			wipeBytes(enckey);
			wipeBytes(unwrappedKey);
		}
		OnePassLogger.d(LOG_TAG, RegReq.d(""), SignatureVerifier.d(""));
		return returnBundle;
	}

	/**
	 * Must be called before handleSignJob to take effect; the array is kept by reference, and null
	 * turns the check off.
	 */
	public void setExpectedHashes(byte[][] hashes) {
		expectedHashes = hashes;
	}

	/**
	 * Compares entries by position: expected [A, B] against a list that decodes to [B, A] fails at
	 * index 0. A length mismatch fails before any decoding, and a null expectation passes
	 * anything.
	 */
	private boolean verifyHashes(String[] hashListArray) {
		OnePassLogger.d(LOG_TAG, RegReq.d(""), SignatureVerifier.d(""));
		if(expectedHashes == null) {
			OnePassLogger.w(LOG_TAG, RegReq.d(""), SignatureVerifier.d(""));
			OnePassLogger.d(LOG_TAG, RegReq.d(""), SignatureVerifier.d(""));
			return true;
		}
		
		int nrTrans = hashListArray.length;
		if(nrTrans != expectedHashes.length) {
			OnePassLogger.w(LOG_TAG, RegReq.d(""), SignatureVerifier.d(""));
			OnePassLogger.d(LOG_TAG, RegReq.d(""), SignatureVerifier.d(""));
			return false;
		}
		
		for(int i = 0; i < nrTrans; i++) {
			byte[] b = Base64Wrapper.decodeUrlSafeFromString(hashListArray[i]);
			if(Arrays.equals(b, expectedHashes[i]) == false) {
				OnePassLogger.w(LOG_TAG, RegReq.d(""), SignatureVerifier.d(""));
				OnePassLogger.w(LOG_TAG, RegReq.d(""), SignatureVerifier.d(""));
				OnePassLogger.printHex(expectedHashes[i]);
				OnePassLogger.w(LOG_TAG, RegReq.d(""), SignatureVerifier.d(""));
				OnePassLogger.printHex(b);
				OnePassLogger.d(LOG_TAG, RegReq.d(""), SignatureVerifier.d(""));
				return false;
			}
		}

		OnePassLogger.i(LOG_TAG, RegReq.d(""), SignatureVerifier.d(""));
		OnePassLogger.d(LOG_TAG, RegReq.d(""), SignatureVerifier.d(""));
		return true;
	}

	/**
	 * Builds the result Message from whatever the signing paths left in the fields, then releases
	 * the key manager, sends the Message and clears state, in that order. jobInfo must be non-null
	 * because its main job and trans type are read here.
	 */
	void sendResult(int status, String message) {
		OnePassLogger.d(LOG_TAG, SignatureVerifier.d(""), RegReq.d(""));
		OnePassLogger.i(LOG_TAG, SignatureVerifier.d(""), RegReq.d("") + status);
		OnePassLogger.i(LOG_TAG, SignatureVerifier.d(""), RegReq.d("") + message);
		Message msg = resultHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString(SignatureVerifier.d(""), jobInfo.getMainJob());
		bundle.putInt("RESULT", status);
		bundle.putString(RegReq.d(""), message);
		if(signedData != null)
		{
			// Uses the same trans-type test as handleSignJob, so the key name matches the signing
			// method used.
			if("".equalsIgnoreCase(jobInfo.getTransType())){
				bundle.putByteArray("PDFSignedData", signedData);
			}else{
				bundle.putByteArray("p7SignedData", signedData);
			}
		}
		if(transactionSignedData!= null)
		{
			if("".equalsIgnoreCase(jobInfo.getTransType())){
				bundle.putSerializable("PDFSignedDataList", transactionSignedData);
			}else{
				bundle.putSerializable("p7SignedDataList", transactionSignedData);
			}
		}
		if(multiSignResponses != null && multiSignResponses.length > 0)
		{
			JsonArray jarray = new JsonArray();
			for (ResponseMultiSignDataContext responseSign : multiSignResponses) {
				jarray.add(responseSign.toJsonObject());
			}
			bundle.putString("multiSignData", jarray.toString());
			bundle.putParcelableArray("multiSignDataParcelable", multiSignResponses);
		}
		if(rValue != null) {
			bundle.putByteArray("RValue", rValue);
		}
		if(jsonWebToken != null && !jsonWebToken.isEmpty()) {
			bundle.putString("JsonWebToken", jsonWebToken);
		}
		if(sessionKey != null && !sessionKey.isEmpty()) {
			bundle.putString("sessionKey", sessionKey);
		}

		// The certificate is encoded before it is wiped; after that the field still refers to the
		// same, now wiped, array.
		if(certificate != null) {
			String base64Cert = Base64.encodeToString(certificate, Base64.NO_WRAP);
			bundle.putString("", base64Cert);

			String pemCert = RaonUtil.encodeToPEM(certificate);
			bundle.putString("", pemCert);

			wipeBytes(certificate);
		}

		// Resets shared state in OPDataManager and OPBioAuthKeyManager before the caller receives
		// the Message.
		OPDataManager.setBundle(null);
		OPBioAuthKeyManager.Release();
		msg.setData(bundle);
		resultHandler.sendMessage(msg);
		clearState();
	}

	/**
	 * 메시지 출력 후 Job 처리가 끝나면 각종  Cleanup 수행
	 */
	public void clearState() {
		// Nulling the Context means setContext must be called before handling another job;
		// signedData, transactionSignedData, multiSignResponses and rValue are not reset here.
		context = null;
		jsonWebToken = null;
		sessionKey = null;
		wipeBytes(certificate);
	}
	
	/**
	 * Delegates to RaonUtil.initByteArray; used on key buffers after each sign call and on the
	 * certificate once it has been reported.
	 */
	public void wipeBytes(byte[] bytes) { 
		RaonUtil.initByteArray(bytes);
    }

	public void setContext(Context ctx) {
		context = ctx;
	}

	/**
	 * Both this and decode below return the result of decodeString for the same input.
	 */
	public static String unscrambleString(String s) {
		return decodeString(s);
	}

	public static String decode(String s) {
		return decodeString(s);
	}
}
