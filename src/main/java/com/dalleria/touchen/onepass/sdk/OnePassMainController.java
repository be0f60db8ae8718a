/*
 * Drives one request from a calling app through server round trips and local job handlers, then
 * hands a result bundle back to the caller. start reads the intent extras, checks a permission and
 * clears per-request state, then either posts a direct service request (handleIntentRequest) or
 * asks the server for a job list (requestJobList). Replies to these requests arrive on
 * mainHandler. handleResult then takes jobs one at a time from jobSession and hands Reg,
 * Auth-type, Dereg and p7Sign jobs to reusable handler objects until a complete job triggers
 * sendSecureResult. Results funnel into deliverResult, which may first show a log-consent dialog
 * or upload logs before it signals the optional Handler and calls OnePassManager.ResponseToApp
 * with callerId; releaseResources drops the context, after which deliverResult skips its logging
 * step.
 */
package com.dalleria.touchen.onepass.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.priretec.fido.uaf.metadata.CodeAccuracyDescriptor;
import com.priretec.fido.util.Base64Wrapper;
import com.google.gson.JsonArray;
import com.dalleria.common.OPHandler;
import com.dalleria.common.error.OPException;
import com.dalleria.common.http.RaonHttpRequest;
import com.dalleria.common.logger.OPLoggerManager;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.common.RaonResultCode;
import com.dalleria.touchen.onepass.sdk.common.RaonUtil;
import com.dalleria.touchen.onepass.sdk.common.DeviceInfo2;
import com.dalleria.touchen.onepass.sdk.context.AdditionalSPassResponseContext;
import com.dalleria.touchen.onepass.sdk.context.FailAuthContext;
import com.dalleria.touchen.onepass.sdk.context.JobListContext;
import com.dalleria.touchen.onepass.sdk.context.LockStatusContext;
import com.dalleria.touchen.onepass.sdk.context.MultiSignDataContext;
import com.dalleria.touchen.onepass.sdk.context.RequestAuthContext;
import com.dalleria.touchen.onepass.sdk.context.RequestDregContext;
import com.dalleria.touchen.onepass.sdk.context.RequestRegContext;
import com.dalleria.touchen.onepass.sdk.context.RequestTokenDeleteContext;
import com.dalleria.touchen.onepass.sdk.context.RequestTokenSaveContext;
import com.dalleria.touchen.onepass.sdk.context.RequestTokenSelectContext;
import com.dalleria.touchen.onepass.sdk.context.RequestTokenStatusContext;
import com.dalleria.touchen.onepass.sdk.context.SimpleAuthContext;
import com.dalleria.touchen.onepass.sdk.datastore.ServerConfig;
import com.dalleria.touchen.onepass.sdk.datastore.JobListManager;
import com.dalleria.touchen.onepass.sdk.datastore.OPDataManager;
import com.dalleria.touchen.onepass.sdk.structs.AppendJob;
import com.dalleria.touchen.onepass.sdk.structs.InfoJob;
import com.dalleria.touchen.onepass.sdk.structs.AuthGroupRegistry;
import com.dalleria.touchen.onepass.sdk.structs.AuthenticatorListItems;
import com.priretec.fido.uaf.protocol.AuthenticatorInfo;
import com.dalleria.touchen.onepass.sdk.tokenmanager.biotoken.OPBioAuthKeyManager;
import com.dalleria.touchen.onepass.sdk.tokenmanager.AuthKeyManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;

public class OnePassMainController
{
	static final public int DEFAULT_REQUEST_CODE = 20000;
	/**
	 * Passed as an extra to OPPlainViewActivity by launchPlainView.
	 */
	static final public int PLAIN_VIEW_REQUEST_CODE=10001;
	
	
    public static final String MAIN_RECEIVER_NAME = "opmain_receiver";
    
	private static final String LOG_TAG = "OPMainActivity";
	
	
	
	/**
	 * Job handlers are created on first use by dispatchJob and reused for later jobs of the same
	 * kind until resetState clears them; reuse only refreshes the context and the per-request
	 * settings.
	 */
	AuthenticationSession	authJobHandler;
	
	RegistrationHandler	regJobHandler;
	DeregisterOperation deregJobHandler;
	private SignJobHandler	signJobHandler;
	
	
	/**
	 * Read from the intent by readIntentExtras. start sends type 6 to handleIntentRequest and does
	 * nothing further for 8. Any other value asks for a job list, whose server method depends on
	 * whether the type is 7 or 9.
	 */
	int	requestType;
	/**
	 * When true, launchPlainView may open the plain view, and the flag is passed to the auth
	 * session as plain-view-required.
	 */
	private boolean authRequired = false;
	/**
	 * Charset handed to the auth session and the plain view; readIntentExtras overwrites it, with
	 * null when the extra is absent.
	 */
	private String encoding = "UTF-8";
	
	/**
	 * Stored by start and set to null by releaseResources; deliverResult checks it before touching
	 * the logger.
	 */
	Context	context = null;
	/**
	 * Kept so dispatchJob can read the serializable transaction and hash extras after start
	 * returns.
	 */
	private Intent	intent = null;
	/**
	 * Optional Handler from setHandler; notifyFinished sends it message 0 when a result is
	 * delivered.
	 */
	private Handler	handler = null;
	
	/**
	 * Identifies the caller that OnePassManager.ResponseToApp answers; left unchanged when the
	 * intent has no such extra.
	 */
	String callerId;
	private String requestData;
	private boolean flagExtra = false;
	private String extraValue = null;
	
	/**
	 * Job list for the current request. handleResult walks it with nextJob, and
	 * sendAuthTransaction, launchPlainView, reportAuthFailure and sendPlainData read it, so each
	 * of them needs it set.
	 */
	JobListManager jobSession;
	String transactionId = null;
	FailAuthContext failAuthContext = null;

	
	
	/**
	 * Static, so one logger instance is shared by all controllers; checkLogSendPending and
	 * deliverResult replace it and releaseResources releases it.
	 */
	static OPLoggerManager loggerManager;
	/**
	 * Set once the log-consent dialog has been shown; nothing here sets it back, so later
	 * deliverResult calls on this instance skip the log step.
	 */
	private boolean logDialogShown = false;
	private AlertDialog agreeDialog = null;
	
	/**
	 * Static flag shared by every instance: true while handleResult works through jobs, false
	 * after resetState or an unknown job name.
	 */
	public static boolean isProcessing = false;
	
	
	/**
	 * Receives the replies to every HTTP request posted from this class.
	 */
	private OPHandler mainHandler = new MainHandler(this);
	
	/**
	 * Given to each job handler's constructor.
	 */
	private OPHandler jobHandler = new MainActivityHandler(this);
	
	
	private OPHandler	secondaryHandler = new DialogHost(this);
	
	
	
	/**
	 * Sent to the plain view activity through RaonUtil.GetReceiverForSending so that activity can
	 * report back.
	 */
	ResultReceiver resultReceiver = new MainResultReceiver(this,null);
	/**
	 * Set on the registration, authentication and deregistration handlers each time a job is
	 * dispatched.
	 */
	OPHandler responseHandler =  new MainActivityHandler2(this);
	
	
	/**
	 * Signals the optional Handler with an empty message whose what is 0; with no Handler set it
	 * does nothing. deliverResult calls it just before answering the caller.
	 */
	final void notifyFinished()
	{
		OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
		if (this.handler == null)
		{
			return;
		}
		this.handler.sendEmptyMessage(0);
		OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	}
	
	/**
	 * Finds the first job named Auth and returns its transaction to the caller as bytes, along
	 * with the current auth id from OPDataManager.
	 */
	final void sendAuthTransaction()
	{
		OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
		InfoJob[] jobs = this.jobSession.getJobs();
		
		String transaction = null;
		for (InfoJob job : jobs)
		{
			if ("Auth".equals(job.getJob()))
			{
				transaction = job.getTransaction();
				break;
			}
		}
		// With no Auth job, or a null transaction, this only logs a warning, and no result reaches
		// the caller.
		if (transaction == null)
		{
			OnePassLogger.w(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
			
			OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
			return;
		}
		
		Bundle bundle = new Bundle();
		
		bundle.putString("", OPDataManager.getAuthId());
		int errorCode;
		String errorMessage;
		
		// An empty transaction is reported with code 6079 and no content. Otherwise the URL-safe
		// Base64 text is decoded into transactionContent and 1200 is sent.
		if (transaction.isEmpty())
		{
			errorMessage = CodeAccuracyDescriptor.decode("");
			errorCode = 6079;
		}
		else
		{
			bundle.putByteArray("transactionContent", Base64Wrapper.decodeUrlSafeFromString(transaction));
			errorMessage = CodeAccuracyDescriptor.decode("");
			errorCode = 1200;
		}
		
		deliverResult(errorCode, errorMessage, bundle);
		
		OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	}
	
	/**
	 * Ends the request with result code 3 and the message RaonResultCode gives for it.
	 * checkLogSendPending uses the same code.
	 */
	public void failWithCancel()
	{
		OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
		
		finish(3, RaonResultCode.getErrorMessage(3, this.context));
		
		OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	}
	/**
	 * Tears down shared state after a request. Each reflective call sits in its own try block that
	 * swallows every exception, so a missing class or method does not stop the rest of the
	 * release.
	 */
	public void releaseResources()
	{
		OnePassLogger.d(LOG_TAG, "release", CodeAccuracyDescriptor.decode(""));
		try
		{
			int hashLength = OPBioAuthKeyManager.hashLength;
			
			// Looks up a public no-argument method by name. Method.invoke on a static method
			// ignores the receiver, so passing the Class object works.
			Method method = OPBioAuthKeyManager.class.getMethod(CodeAccuracyDescriptor.decode(""));
			
			if (method != null)
			{
				method.invoke(OPBioAuthKeyManager.class);
			}
		}
		catch (Exception e) {}
		try
		{
			// Loads a class by name at run time, so this step has no compile-time link to it.
			Class cls = Class.forName(CodeAccuracyDescriptor.decode(""));
			
			Method method = cls.getMethod(CodeAccuracyDescriptor.decode(""));
			if (method != null)
			{
				method.invoke(cls);
			}
		}
		catch (Exception e) {}
		// Clears the values and config held in OPDataManager; resolveAuthenticatorName falls back
		// to the bare AAID once the config is null.
		OPDataManager.setValues((String[])null);
		
		OPDataManager.setConfig(null);
		if (loggerManager != null) {
			loggerManager.release();
		}
		// With context null, deliverResult skips the logger step and goes straight to the caller.
		this.context = null;
		
		OnePassLogger.d(LOG_TAG, "release", CodeAccuracyDescriptor.decode(""));
	}
	

	/**
	 * Drops the job session and all four job handlers so the next dispatchJob builds fresh ones,
	 * and clears the processing flag. The intent argument is not read. jobSession must be set
	 * again before handleResult runs.
	 */
	private void resetState(Intent intent)
	{
	    OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    jobSession = null;
	    regJobHandler = null;
	    authJobHandler = null;
	    deregJobHandler = null;
	    signJobHandler = null;
	    transactionId = null;
	    setProcessing(false);
	    OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	}
	
	/**
	 * Posts a SimpleAuthContext carrying the current auth id to the business URL. The reply
	 * arrives on mainHandler, not as a return value.
	 */
	private void requestSimpleAuth()
	{
		OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), "");
		
		SimpleAuthContext reqInfo = new SimpleAuthContext(this.context);
		reqInfo.setTrId(OPDataManager.getAuthId());
		
		String postData = reqInfo.toJSON();
		
		
		RaonHttpRequest.response(this.context, ServerConfig.getBizUrl(), CodeAccuracyDescriptor.decode(""), postData, this.mainHandler);
		
		OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	}
	
	
	/**
	 * Builds one direct service request from intent extras and posts it. The job extra picks a
	 * request kind, and each kind fills its own context object and picks a URL and server method.
	 * Two checks run before anything is sent.
	 */
	private void handleIntentRequest(Intent intent)
	{
	    OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), "");
	    String job = null;
	    if (intent.hasExtra(CodeAccuracyDescriptor.decode("")))
	    {
	    	job = intent.getStringExtra(CodeAccuracyDescriptor.decode(""));
	    }
	    String tyepBaseUrl = null;
	    // A base URL in the intent is stored in ServerConfig before any URL is read, so every URL
	    // getter below uses it.
	    if (intent.hasExtra(CodeAccuracyDescriptor.decode("")))
	    {
	    	tyepBaseUrl = intent.getStringExtra(CodeAccuracyDescriptor.decode(""));
	      
	    	ServerConfig.setBaseUrl(tyepBaseUrl);
	    }
	    // Default target; every kind that sends data replaces it with the business or token URL.
	    String url = ServerConfig.getDeviceBizUrl();
	    OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode("") + this.callerId);
	    String method = null;
	    String data = null;
	    // the request type is matched by its hash first, then by its value
	    int requestIndex;
	    // The intent must carry the job extra, because hashCode is called on job here. A hash that
	    // matches no case, or a value that fails equals, gives index -1 and so no data.
	    switch (job.hashCode())
	    {
	    case 49:
	    	requestIndex = job.equals("") ? 0 : -1;
	    	break;
	    case 50:
	    	requestIndex = job.equals("") ? 1 : -1;
	    	break;
	    case 51:
	    	requestIndex = job.equals("") ? 2 : -1;
	    	break;
	    case 52:
	    	requestIndex = job.equals("") ? 3 : -1;
	    	break;
	    case 53:
	    	requestIndex = job.equals("") ? 4 : -1;
	    	break;
	    case 54:
	    	requestIndex = job.equals("") ? 5 : -1;
	    	break;
	    case 56:
	    	requestIndex = job.equals("") ? 6 : -1;
	    	break;
	    case 57:
	    	requestIndex = job.equals(CodeAccuracyDescriptor.decode("")) ? 7 : -1;
	    	break;
	    case 1567:
	    	requestIndex = job.equals(CodeAccuracyDescriptor.decode("")) ? 8 : -1;
	    	break;
	    case 1568:
	    	requestIndex = job.equals(CodeAccuracyDescriptor.decode("")) ? 9 : -1;
	    	break;
	    default:
	    	requestIndex = -1;
	    	break;
	    }
	    switch (requestIndex)
	    {
	    // Registration, release and authentication fill the same fields from the intent, plus the
	    // app id and device id, and differ only in context type and server method.
	    case 0:
	    	OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    	RequestRegContext regInfo = new RequestRegContext();
	    	regInfo.setSvcTrId(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	    	regInfo.setSiteId(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	    	regInfo.setSvcId(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	    	regInfo.setLoginId(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	    	regInfo.setTranData(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	    	regInfo.setVerifyType(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	    	regInfo.setAppId(OnePassManager.GetAppID(this.context));
	    	regInfo.setDeviceId(OnePassManager.GetDeviceID(this.context));
	    	data = regInfo.toJSON();
	    	url = ServerConfig.getBizUrl();
	    	method = "requestServiceRegist";
	    	break;
	    case 1:
	    	OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    	RequestDregContext dregInfo = new RequestDregContext();
	    	dregInfo.setSvcTrId(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	    	dregInfo.setSiteId(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	    	dregInfo.setSvcId(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	    	dregInfo.setLoginId(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	    	dregInfo.setTranData(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	    	dregInfo.setVerifyType(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	    	dregInfo.setAppId(OnePassManager.GetAppID(this.context));
	    	dregInfo.setDeviceId(OnePassManager.GetDeviceID(this.context));
	    	

	    	data = dregInfo.toJSON();
	    	url = ServerConfig.getBizUrl();
	    	method = "requestServiceRelease";
	    	break;
	    case 2:
	    	OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    	RequestAuthContext authInfo = new RequestAuthContext();
	    	authInfo.setSvcTrId(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	    	authInfo.setSiteId(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	    	authInfo.setSvcId(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	    	authInfo.setLoginId(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	    	authInfo.setTranData(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	    	authInfo.setVerifyType(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	    	authInfo.setAppId(OnePassManager.GetAppID(this.context));
	    	authInfo.setDeviceId(OnePassManager.GetDeviceID(this.context));
	    	data = authInfo.toJSON();
	    	url = ServerConfig.getBizUrl();
	    	method = "requestServiceAuth";
	    	break;
	    // Kinds 3 to 5 set no data, so they end at the empty-data check with 6045.
	    case 3:
	    	OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    	method = null;
	    	break;
	    case 4:
	    	OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    	method = null;
	    	break;
	    case 5: 
	    	OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    	method = null;
	    	break;
	    // Token requests go to the token URL. They take the device id from DeviceInfo2 and the
	    // package names from OPDataManager.getMessage.
	    case 6:
	    	OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    	
	    	RequestTokenSaveContext tokenSave = new RequestTokenSaveContext();
	    	tokenSave.setSvcTrId(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	    	tokenSave.setSiteId(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	    	tokenSave.setSvcId(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	    	tokenSave.setLoginId(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	    	tokenSave.setVerifyType(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	    	tokenSave.setDeviceMac(DeviceInfo2.getDeviceId(this.context));
	    	tokenSave.setPackageNms(OPDataManager.getMessage());
	    	tokenSave.setSdkVersion("");
	    	tokenSave.setOsKind("");
	    	data = tokenSave.toJSON();
	    	url = ServerConfig.getTokenUrl();
	    	method = "requestTokenUpdate";
	    	break;
	    case 7:
	    	OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    	RequestTokenSelectContext tokenSelect = new RequestTokenSelectContext();
	    	tokenSelect.setSvcTrId(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	    	tokenSelect.setSiteId(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	    	tokenSelect.setSvcId(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	    	tokenSelect.setLoginId(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	    	tokenSelect.setVerifyType(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	    	tokenSelect.setDeviceMac(DeviceInfo2.getDeviceId(this.context));
	    	tokenSelect.setPackageNms(OPDataManager.getMessage());
	    	tokenSelect.setSdkVersion("");
	    	tokenSelect.setOsKind("");
	    	data = tokenSelect.toJSON();
	    	url = ServerConfig.getTokenUrl();
	    	method = "requestTokenSelect";
	    	break;

	    // Token status sends the stored account id from AuthKeyManager as the token serial.
	    case 8:
	        OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	        RequestTokenStatusContext tokenStatus = new RequestTokenStatusContext();
	        tokenStatus.setSiteId(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	        tokenStatus.setSvcId(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	        tokenStatus.setLoginId(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	        tokenStatus.setDeviceId(DeviceInfo2.getDeviceId(this.context));
	        tokenStatus.setTokenSN(AuthKeyManager.getAccountId());
	        tokenStatus.setSdkVersion("");
	        tokenStatus.setOsKind("");
	        data = tokenStatus.toJSON();
	        url = ServerConfig.getTokenUrl();
	        method = "checkTokenStatus";
	        break;

	     // Token delete takes its serial from the intent extras instead, so getExtras must be
	     // non-null here. Its device id comes from OPDataManager.
	     case 9:
	        OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	        RequestTokenDeleteContext tokenDelete = new RequestTokenDeleteContext();
	        String deleteSN = intent.getExtras().getString(CodeAccuracyDescriptor.decode(""));
	        tokenDelete.setSiteId(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	        tokenDelete.setSvcId(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	        tokenDelete.setLoginId(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	        tokenDelete.setVerifyType(intent.getStringExtra(CodeAccuracyDescriptor.decode("")));
	        tokenDelete.setDeviceMac(OPDataManager.getDeviceId(this.context));
	        tokenDelete.setTokenSN(deleteSN);
	        tokenDelete.setPackageNm(OPDataManager.getMessage());
	        tokenDelete.setSdkVersion("");
	        tokenDelete.setOsKind("");
	        data = tokenDelete.toJSON();
	        url = ServerConfig.getTokenUrl();
	        method = "deleteTokens";
	        break;
	     default:
	        method = null;
	        break;
	    }

	    // For example, kind 3 leaves data null and ends with 6045 before the base URL is checked.
	    if ((data == null) || (data.isEmpty()))
	    {
	    	OnePassLogger.e(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    	finish(6045, null);
	    	OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    	return;
	    }
	    // Checks the intent's base URL, not ServerConfig's, so a request without that extra ends
	    // with 6028 even when a URL is already configured.
	    if ((tyepBaseUrl == null) || (tyepBaseUrl.isEmpty()))
	    {
	    	OnePassLogger.e(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    	finish(6028, null);
	    	OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    	return;
	    }
	    OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode("") + tyepBaseUrl);
	    
	    RaonHttpRequest.response(this.context, url, method, data, this.mainHandler);
	    
	    OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	}
	
	
	/**
	 * Closes the log-consent dialog only if one exists and is still showing; with no dialog the
	 * call does nothing.
	 */
	public void dismissDialog() {
	    if (agreeDialog != null && agreeDialog.isShowing()) {
	        agreeDialog.dismiss();
	    }
	}
	
	/**
	 * Returns true after ending the request with code 3 when log collection is on, sending is
	 * enabled, the last send did not succeed and a log file exists. In every other case it returns
	 * false without finishing. Before that test it refreshes the shared logger with the device id,
	 * and for one send mode it also sets the base URL and package names used for the upload.
	 */
	final boolean checkLogSendPending()
	{
		OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
		if (OPLoggerManager.GetIsCollectLog())
		{
			OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
			
			loggerManager = OPLoggerManager.getInstance(CodeAccuracyDescriptor.decode(""));
			
			loggerManager.setDeviceId(OPDataManager.getDeviceId(this.context));
			String sendMode = loggerManager.getSendMode();
			if (sendMode.equals(""))
			{
				OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
				loggerManager.setSendSvcInfo(ServerConfig.getBaseUrl(), OPDataManager.getMessage());
			}
			if (loggerManager.getIsSendLog()) {
				if (!loggerManager.isLogSendSucceed())
				{
					if (loggerManager.getIsFileExist())
					{
						OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
						finish(3, RaonResultCode.getErrorMessage(3, this.context));
						
						OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
						return true;
					}
				}
			}
		}
		OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
		
		return false;
	}
	
	/**
	 * Checks runtime permissions only when ServerConfig.isLoggable is true and the device runs API
	 * 23 or later; otherwise it returns true without checking. It returns true when every
	 * permission is granted. When any is missing it logs the denied ones and returns false; for
	 * example, one permission not granted gives a one-element list and false.
	 */
	private boolean checkPermissions(Context context, String[] neededPermissions)
	{
		OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
		OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode("") + neededPermissions);
		if (ServerConfig.isLoggable() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M))
		{
			List<String> permissionsNeeded = new ArrayList<String>();
			
			String p = null;
			for (String permission : neededPermissions) {
			    if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
			      permissionsNeeded.add(permission);
			    }
			}
			if (permissionsNeeded.size() > 0)
			{
			    for (String permission : permissionsNeeded) {
			        p = p + permission + CodeAccuracyDescriptor.decode("");
			    }
			    OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
			    OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), p);
			}
			else
			{
			    OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
			    return true;
			  }
		}
		else
		  {
			OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
			return true;
		  }
		  OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
		  return false;
	}
	
	/**
	 * readIntentExtras runs first, so requestType and callerId are set even when the permission
	 * check fails and the request ends with 6023. The permission to check is chosen by whether the
	 * API level is 30 or higher. The context passed in is used for the permission check before it
	 * is stored, and a null context ends with 6105 only after that step.
	 */
	public void start(Intent intent, Context ctxt)
	{
	    OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    
	    OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    
	    OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    
	    OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    
	    OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    
	    OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode("") + Build.VERSION.SDK_INT);
	      
	    readIntentExtras(intent);
	      
	    String permissionCamera;
	    	
	      
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
	    	permissionCamera = CodeAccuracyDescriptor.decode("");
	    }else{
	    	permissionCamera = CodeAccuracyDescriptor.decode("");
	    }
	    OnePassLogger.e(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode("") + permissionCamera);
	    	
	    if (checkPermissions(ctxt, (new String[] { permissionCamera })) != true)
	    {
	    	OnePassLogger.e(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	        
	    	finish(6023, CodeAccuracyDescriptor.decode(""));
	        
	    	OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    	return;
	    }
	    this.context = ctxt;
	    this.intent = intent;
	    if (this.context == null)
	    {
	    	finish(6105, CodeAccuracyDescriptor.decode(""));
	        return;
	    }
	    // resetState runs before either request is sent, so no handler or session from an earlier
	    // request is reused.
	    resetState(null);
	    if (this.requestType == 6)
	    {
	    	handleIntentRequest(intent);
	    }
	    else if (this.requestType != 8)
	    {
	    	requestJobList();
	    }
	    OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	}
	
	/**
	 * Posts a JobListContext to the device business URL. It carries the auth id, device id, OS and
	 * SDK fields, the package name and a support flag. Types 7 and 9 each use their own server
	 * method, and any other type uses bizReqCheck. The reply comes to mainHandler, and the return
	 * value is always 0.
	 */
	private int requestJobList()
	{
	    OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    JobListContext reqInfo = new JobListContext();
	    reqInfo.setTrId(OPDataManager.getAuthId());
	    reqInfo.setDeviceMac(OPDataManager.getDeviceId(this.context));
	    
	    
	    //Is it supported Samsung Pass?
	    String isSpass = CodeAccuracyDescriptor.decode("");
	    // The support flag changes from its default only when an app id is set and both RaonUtil
	    // device checks pass; otherwise the default stays, and two of the failing cases are
	    // logged.
	    if (AdditionalSPassResponseContext.getAppId() != null) {
	        if (RaonUtil.isSamsungDevice()) {
	            if (RaonUtil.isSupportedSamsungPass(this.context)) {
	                isSpass = CodeAccuracyDescriptor.decode("");
	            }
	        }
	        else {
	            OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	        }
	    } else {
	        OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    }
	    reqInfo.setIsSpass(isSpass);
	    
	    reqInfo.setOsKind("");
	    reqInfo.setSdkVersion("");
	    reqInfo.setPackageNm(this.context.getPackageName());
	    
	    String postData = reqInfo.toJSON();
	    String method;
	    if (this.requestType == 7) {
	    	method = CodeAccuracyDescriptor.decode("");
	    	RaonHttpRequest.response(this.context, ServerConfig.getDeviceBizUrl(), method, postData, this.mainHandler);
	    } else {
	    	if (this.requestType == 9) {
	    		method = CodeAccuracyDescriptor.decode("");
	    		RaonHttpRequest.response(this.context, ServerConfig.getDeviceBizUrl(), method, postData, this.mainHandler);
	    	} else {
	    		method = "bizReqCheck";
	    		RaonHttpRequest.response(this.context, ServerConfig.getDeviceBizUrl(), method, postData, this.mainHandler);
	    	}
	    }
	    OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    return 0;
	}
	
	/**
	 * Returns an empty string whatever the flag; handleResult calls it without using the result.
	 */
	private String emptyStringFor(boolean p7Sign)
	{
	    OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    return "";
	}
	
	/**
	 * Advances the job session by one step for a reply code and its bundle. It returns -1 for a
	 * failed reply, -2 for a missing or empty session, and 0 otherwise.
	 */
	int handleResult(int errorCode, Bundle bundle)
	{
	    OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode("") + errorCode);
	    OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode("") + (bundle == null ? null : bundle.keySet()));
	    

	    
 
	    // Marked as processing before any check, so the flag stays true after the -1, -2 and
	    // waiting returns below.
	    setProcessing(true);
	    
	    InfoJob job;


    	// Any code other than 1200 discards the session and ends with 6017. jobSession must be
    	// non-null here because reset is called on it. The message comes from a string resource
    	// looked up by name.
    	if (errorCode != 1200)
    	{
    		//실패시
    		OnePassLogger.e(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	
	    	this.jobSession.reset();
	    	this.jobSession = null;
	    	
	    	OnePassLogger.e(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    	
	    	int resourceID = RaonUtil.getResourceID(CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""), this.context);
	    	String message = this.context.getString(resourceID);
	    	finish(6017, message);
	    	OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    	return -1;
	    }

	
	    if ((this.jobSession == null) || (this.jobSession.getJobCount() <= 0))
	    {
	    	OnePassLogger.e(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	   
	    	int resourceID = RaonUtil.getResourceID(CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""), this.context);
	    	String message = this.context.getString(resourceID);
	    	finish(6018, message);
	    	OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    	return -2;
	    }
	    
	    OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode("") + this.jobSession.getJobCount());
	    OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode("") + this.jobSession.getCurrentIndex());
	    // nextJob moves the session's cursor. A null job or empty name returns 0 without
	    // finishing, so the request stays open.
	    job = this.jobSession.nextJob();
	    if ((job == null) || (job.getJob().isEmpty()))
	    {
	    	OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    	return 0;
	    }

	
	    // A complete job ends the flow. sendSecureResult gets the main job's text, the main job
	    // and this call's bundle, which carries results such as signatures. Any other job is
	    // dispatched.
	    if ("complete".equals(job.getJob())) {
	      if (("".equals(this.jobSession.getMainJob())) || ("".equals(this.jobSession.getMainJob())))
	      {
	    	  emptyStringFor(true);
	      }
	      sendSecureResult(this.jobSession.getMainJobText(this.context), this.jobSession.getMainJob(), bundle);
	    }
	    else
	    {
	    	dispatchJob(job);
	    }
	    OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	  
	    return 0;
	}
	
	/**
	 * Routes one job to its handler by name; a null or empty name returns after a warning.
	 */
	private void dispatchJob(InfoJob job)
	{
	    OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    
	    if ((job == null) || (job.getJob() == null) || (job.getJob().isEmpty()))
	    {
	    	OnePassLogger.w(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    	OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    	return;
	    }
	    
	    String jobName = job.getJob();
	    // the job name is matched by its hash first, then by its value
	    int jobIndex;
	    // A string switch: the name is matched first by hash, then by equals, to give an index.
	    switch (jobName.hashCode())
	    {
	    case -1506034603:
	    	jobIndex = jobName.equals("tokenSelect") ? 3 : -1;
	    	break;
	    case -1035131868:
	    	jobIndex = jobName.equals("p7Sign") ? 8 : -1;
	    	break;
	    case -92491478:
	    	jobIndex = jobName.equals(CodeAccuracyDescriptor.decode("")) ? 5 : -1;
	    	break;
	    case 82036:
	    	jobIndex = jobName.equals("Reg") ? 0 : -1;
	    	break;
	    case 2052552:
	    	jobIndex = jobName.equals("Auth") ? 1 : -1;
	    	break;
	    case 65921107:
	    	jobIndex = jobName.equals("Dereg") ? 4 : -1;
	    	break;
	    case 141445910:
	    	jobIndex = jobName.equals("tokenSave") ? 2 : -1;
	    	break;
	    case 561373974:
	    	jobIndex = jobName.equals(CodeAccuracyDescriptor.decode("")) ? 7 : -1;
	    	break;
	    case 1521052882:
	    	jobIndex = jobName.equals(CodeAccuracyDescriptor.decode("")) ? 6 : -1;
	    	break;
	    default:
	    	jobIndex = -1;
	    	break;
	    }
	    switch (jobIndex)
	    {
	    // Each handler is created once with the context, auth id, device id and jobHandler, then
	    // reused with only its context refreshed. The response handler, transaction id and request
	    // data are set again on every dispatch.
	    case 0: 
	    	if (this.regJobHandler == null) {
	    		this.regJobHandler = new RegistrationHandler(this.context, OPDataManager.getAuthId(), OPDataManager.getDeviceId(this.context), this.jobHandler);
	    	}
	    	else {
	    		this.regJobHandler.setContext(this.context);
	    	}
	    	this.regJobHandler.setHandler(this.responseHandler);
	    	this.regJobHandler.setTransactionId(this.transactionId); 
	    	this.regJobHandler.setRequestData(this.requestData);
	    	this.regJobHandler.start(job);
	    	return;
	    // Auth, tokenSave and tokenSelect share one AuthenticationSession, which also gets the
	    // charset and the plain-view flag.
	    case 1:
		case 2:
		case 3:
	    	if (this.authJobHandler == null) {
	    		this.authJobHandler = new AuthenticationSession(this.context, OPDataManager.getAuthId(), OPDataManager.getDeviceId(this.context), this.jobHandler);
	    	}
	    	else {
	    		this.authJobHandler.setContext(this.context);
	    	}
	    	this.authJobHandler.setHandler(this.responseHandler);
	    	this.authJobHandler.setCharsetName(this.encoding);
	    	this.authJobHandler.setPlainViewRequired(this.authRequired);
	    	this.authJobHandler.setTransactionId(this.transactionId);
	    	this.authJobHandler.setRequestData(this.requestData);
	      
	    	// The serializable extra arrives as Object[]. Arrays.copyOf with byte[][].class copies
	    	// it into a byte[][] and throws ArrayStoreException if any element is not a byte[].
	    	if ((this.intent != null) && (this.intent.hasExtra(CodeAccuracyDescriptor.decode("")))) {
	    		Object[] transactions = (Object[])this.intent.getSerializableExtra(CodeAccuracyDescriptor.decode(""));
	    		this.authJobHandler.setExpectedTransactions((byte[][])Arrays.copyOf(transactions, transactions.length, byte[][].class));
	    	}
	    	this.authJobHandler.startAuthentication(job);
	    	return;
	    case 4: 
	    	if (this.deregJobHandler == null) {
	    		this.deregJobHandler = new DeregisterOperation(this.context, OPDataManager.getAuthId(), OPDataManager.getDeviceId(this.context), this.jobHandler);
	    	}
	    	else {
	    		this.deregJobHandler.setContext(this.context);
	    	}
	    	this.deregJobHandler.setHandler(this.responseHandler);
	
	    	this.deregJobHandler.setTransactionId(this.transactionId);
	    	this.deregJobHandler.setRequestData(this.requestData);
	    	this.deregJobHandler.start(job);
	    	return;
	    // These two names are recognized but start nothing; control goes on to the exit log.
	    case 5:
	    case 6:
	    	break;
	    case 7: 
	        requestSimpleAuth();
	        return;
	    // p7Sign uses SignJobHandler, which gets no response handler or transaction id; its hash
	    // list comes from an intent extra in the same way as the auth transactions. It breaks
	    // rather than returns, so it reaches the exit log.
	    case 8: 
	    	if (this.signJobHandler == null) {
	    		this.signJobHandler = new SignJobHandler(this.context, this.jobHandler);
	    	}
	    	else {
	    		this.signJobHandler.setContext(this.context);
	    	}
	    	if ((this.intent != null) && (this.intent.hasExtra(CodeAccuracyDescriptor.decode("")))) {
	    		Object[] requestPlainDatas1 = (Object[])this.intent.getSerializableExtra(CodeAccuracyDescriptor.decode(""));
	    		this.signJobHandler.setExpectedHashes((byte[][])Arrays.copyOf(requestPlainDatas1, requestPlainDatas1.length, byte[][].class));
	    	}
	    	this.signJobHandler.handleSignJob(job);
	    	break;
	    // An unknown name clears the processing flag and ends the request with 6045.
	    default:
	    	OnePassLogger.e(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode("") + job.getJob());
	    	setProcessing(false);
	    	finish(6045, CodeAccuracyDescriptor.decode(""));
	    	break;
	    }
	    OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	}
	
	/**
	 * Reports a local authentication failure to the server and keeps the context in
	 * failAuthContext. It records the current job's name from jobSession, so a session with a
	 * current job must exist. The second argument is stored as the AAID, and the message is looked
	 * up from the code. The reply goes to mainHandler, and nothing is delivered to the caller
	 * here.
	 */
	final void reportAuthFailure(int errorCode, String publicKeyId)
	{
	    OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode("") + errorCode);
	    OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode("") + publicKeyId);
	    
	    this.failAuthContext = new FailAuthContext();
	    
	    this.failAuthContext.setTrId(OPDataManager.getAuthId());
	    this.failAuthContext.setJob(this.jobSession.getCurrentJob().getJob());
	    this.failAuthContext.setDeviceMac(DeviceInfo2.getDeviceId(this.context));
	    this.failAuthContext.setPackageNm(OPDataManager.getMessage());
	    this.failAuthContext.setAaid(publicKeyId);
	    this.failAuthContext.setResultCode(errorCode);
	    this.failAuthContext.setResultMsg(RaonResultCode.getErrorMessage(errorCode, this.context));
	    
	    
	    
	    String postData = this.failAuthContext.toJSON();
	    String url = ServerConfig.getDeviceBizUrl();
	    String method = "reportLocalAuthFail";
	    
	    RaonHttpRequest.response(this.context, url, method, postData, this.mainHandler);
	    
	    OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	}
	
	/**
	 * Opens OPPlainViewActivity to show the data to sign, and returns true only when it did so.
	 * With authRequired false it returns false at once.
	 */
	final boolean launchPlainView()
	{
	    OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    if (!this.authRequired)
	    {
	        OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	        OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	        return false;
	    }
	    InfoJob job = null;
	    boolean signFound = false;
	    // Scans every job and keeps the last p7Sign job, so with two p7Sign jobs the second one's
	    // data is shown.
	    for (InfoJob inf : this.jobSession.getJobs()) {
	        if ("p7Sign".equals(inf.getJob()))
	      {
	        job = inf;
	        signFound = true;
	      }
	    }
	    if ((signFound) && (job != null))
	    {
	    	// The intent carries the plain-view request code, the transaction and its list, the
	    	// charset and the result receiver. SINGLE_TOP with CLEAR_TOP lets an existing instance
	    	// at the top of the stack take the intent instead of a new one being started.
	    	Intent intent = new Intent(this.context, OPPlainViewActivity.class);
	    	intent.putExtra(CodeAccuracyDescriptor.decode(""), PLAIN_VIEW_REQUEST_CODE);
	    	intent.putExtra("plainData", job.getTransaction());
	    	intent.putExtra("plainDataList", job.getTransactionList());
	    	intent.putExtra(CodeAccuracyDescriptor.decode(""), this.encoding);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	intent.putExtra(CodeAccuracyDescriptor.decode(""), RaonUtil.GetReceiverForSending(this.resultReceiver));
	    	this.context.startActivity(intent);
	      
	    	OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    	return true;
	    }
	    OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    return false;
	}
	
	/**
	 * Parses a lock status JSON reply into a Bundle. Any exception from parsing or conversion is
	 * logged and gives null, so callers must handle a null result.
	 */
	Bundle parseLockStatus(String response)
	{
	    OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    LockStatusContext lockStatusContext;
	    Bundle bundle = null; try
	    {
	    	lockStatusContext = LockStatusContext.fromJSON(response);
	    	
	    	bundle = 	lockStatusContext.toBundle(null);
	    }
	    catch (Exception e)
	    {	
	    	OnePassLogger.e(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode("") + e.getMessage());
	    }
	    
	    OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    return bundle;
	}
	
	/**
	 * Builds the final success bundle for a complete job and delivers it. The main job text and
	 * name go in first. Then each known result key present in the incoming bundle is copied. The
	 * token step below can change the code, but the copied data is delivered either way.
	 */
	private void sendSecureResult(String sessionKey, String finalJob, Bundle requestPlainDatas)
	{
	    OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    Bundle bundle = new Bundle();
	    int result = 1200;
	    
	    bundle.putString(CodeAccuracyDescriptor.decode(""), sessionKey);
	    bundle.putString(CodeAccuracyDescriptor.decode(""), finalJob);
	    String errorMessage = CodeAccuracyDescriptor.decode(""); 
	        
	    if (requestPlainDatas != null)
	    {
	    	if (requestPlainDatas.getByteArray("p7SignedData") != null) {
	    		bundle.putByteArray("p7SignedData", requestPlainDatas.getByteArray("p7SignedData"));
	    	}
	    	if (requestPlainDatas.getSerializable("p7SignedDataList") != null) {
	    		bundle.putSerializable("p7SignedDataList", requestPlainDatas.getSerializable("p7SignedDataList"));
	    	}
	    	if (requestPlainDatas.getByteArray("PDFSignedData") != null) {
	    		bundle.putByteArray("PDFSignedData", requestPlainDatas.getByteArray("PDFSignedData"));
	    	}
	    	if (requestPlainDatas.getSerializable("PDFSignedDataList") != null) {
	    		bundle.putSerializable("PDFSignedDataList", requestPlainDatas.getSerializable("PDFSignedDataList"));
	    	}
	    	if (requestPlainDatas.getByteArray("RValue") != null) {
	    		bundle.putByteArray("RValue", requestPlainDatas.getByteArray("RValue"));
	    	}
	    	if (requestPlainDatas.getString("JsonWebToken") != null) {
	    		bundle.putString("JsonWebToken", requestPlainDatas.getString("JsonWebToken"));
	    	}
	    	if (requestPlainDatas.getString("sessionKey") != null) {
	    		bundle.putString("sessionKey", requestPlainDatas.getString("sessionKey"));
	    	}
	    	if (requestPlainDatas.getString("multiSignData") != null) {
	    		bundle.putString("multiSignData", requestPlainDatas.getString("multiSignData"));
	    	}

	    	if (requestPlainDatas.getParcelableArray("multiSignDataParcelable") != null) {
	    		bundle.putParcelableArray("multiSignDataParcelable", requestPlainDatas.getParcelableArray("multiSignDataParcelable"));
	    	}
	    	if (requestPlainDatas.getString("") != null) {
	    	    bundle.putString("", requestPlainDatas.getString(""));
	    	}
	    	if (requestPlainDatas.getString("") != null) {
	    	    bundle.putString("", requestPlainDatas.getString(""));
	    	}
	  
	    }
	    try
	    {
	    	// For one main job value the secure token is decrypted. With a null incoming bundle
	    	// the code stays 1200 and no token is added.
	    	if (CodeAccuracyDescriptor.decode("").equals(this.jobSession.getMainJob()))
	    	{
	    		if (requestPlainDatas != null)
	    		{
	    			AuthKeyManager keyManager = new AuthKeyManager(this.context);
	    			String multiToken = requestPlainDatas.getString("securetoken");
	    	        
	    	        if ((multiToken != null) && (!multiToken.isEmpty()))
	    	        {
	    	        	// Account version 2 stores the raw decrypted bytes. Any other version
	    	        	// stores a String built with the platform default charset.
	    	        	if (keyManager.getAccountVersion() == 2) {
	    	        		bundle.putByteArray("securetoken", keyManager.decryptToken(multiToken));
	    	        	} else {
	    	        		bundle.putString("securetoken", new String(keyManager.decryptToken(multiToken)));
	    	        	}
	    	        }
	    	        else
	    	        {
	    	        	// A missing or empty securetoken gives 6035.
	    	        	OnePassLogger.e(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
      
	    	        	result = 6035;
	    	        	errorMessage = CodeAccuracyDescriptor.decode("");
	    	        }
	    		}
	        }
	      else
	      {
	    	  // For another main job value, a token record is saved instead, from the account id,
	    	  // ticket, names and device id.
	    	  if ("".equals(this.jobSession.getMainJob()))
	    	  {
	    		  AuthKeyManager authKeyManager = new AuthKeyManager(this.context);
	    		  authKeyManager.saveTokenRecord(AuthKeyManager.getAccountId(), OPDataManager.getTicket(), OPDataManager.getName(), OPDataManager.getUserName(), DeviceInfo2.getDeviceId(this.context));
	    	  }
	      }
	    }
	    catch (OPException e)
	    {
	    	// An OPException supplies its own code and message; any other exception becomes 6039
	    	// with the exception's message.
	    	OnePassLogger.e(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode("") + e.getMessage());
	      
	    	result = e.getCode();
	    	errorMessage = e.getMessage();
	    }
	    catch (Exception e)
	    {
	    	OnePassLogger.e(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode("") + e.getMessage());
	    	errorMessage = e.getMessage();
	    	result = 6039;
	    }
	    OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode("") + result);
	    OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode("") + errorMessage);
	    // For example, a matching main job with a bundle that has p7SignedData but no securetoken
	    // delivers 6035, with p7SignedData still in the bundle.
	    deliverResult(result, errorMessage, bundle);
	    OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	}
	
	/**
	 * Logs the code and message, then ends like finish; the job code argument is not read.
	 */
	private void finishWithResult(String jobCode, int code, String errMsg)
	{
	    OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode("") + code);
	    OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode("") + errMsg);
	    finish(code, errMsg);
	    OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	}
	
	/**
	 * Delivers with a null bundle, so deliverResult starts a new one that holds only the code and
	 * message.
	 */
	void finish(int resultCode, String message)
	{
	    deliverResult(resultCode, message, null);
	}

	/** Ends the job once the user closed the message dialog. */
	void finishMessageDialog(int resultCode, String message)
	{
	    finish(resultCode, message);
	}

	/** Ends the job with an error the FIDO client reported. */
	void reportError(int resultCode, String message)
	{
	    finish(resultCode, message);
	}

	/** Ends the job with an error the named authenticator reported. */
	void reportErrorWithName(short resultCode, String message, String authenticatorName)
	{
	    // The short code is widened to int. A null or empty message is replaced by the
	    // authenticator name.
	    finish(resultCode, (message == null || message.isEmpty()) ? authenticatorName : message);
	}

	/** @return the title the FIDO client gave the authenticator {@code aaid}, else the AAID */
	String resolveAuthenticatorName(String aaid)
	{
	    AuthGroupRegistry config = OPDataManager.getConfig();
	    if (config == null) {
	    	return aaid;
	    }
	    // firstGroup and nextGroup walk the config like a cursor, so the loop stops at the first
	    // null group. Groups without an info list are skipped.
	    for (AuthenticatorListItems group = config.firstGroup(); group != null; group = config.nextGroup()) {
	    	if (group.authenticatorInfos == null) {
	    		continue;
	    	}
	    	for (AuthenticatorInfo info : group.authenticatorInfos) {
	    		// The AAID comparison ignores case, and aaid must be non-null. A match without a
	    		// title keeps the search going, and if nothing else matches, the AAID itself is
	    		// returned.
	    		if (aaid.equalsIgnoreCase(info.getAaid()) && info.getTitle() != null) {
	    			return info.getTitle();
	    		}
	    	}
	    }
	    return aaid;
	}
	
	/**
	 * Converts the internal code with RaonResultCode.getTypedCode, fills a missing message from
	 * the code, and stores both as resultCode and resultMsg. For example, deliverResult(3, null,
	 * null) builds a new bundle holding getTypedCode(3) and the message RaonResultCode gives for
	 * 3.
	 */
	void deliverResult(int errCode, String msg, Bundle bundle)
	{
	    OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode("") + msg);
	    
	    if (this.context == null) {
	    	OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    }
	    if (bundle != null)
	    {
	    	OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode("") + bundle.keySet().toString());
	    }
	    int code = RaonResultCode.getTypedCode(errCode);
	    OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode("") + code + CodeAccuracyDescriptor.decode("") + errCode + CodeAccuracyDescriptor.decode(""));
	    if ((msg == null) || (msg.isEmpty())) {
	    	msg = RaonResultCode.getErrorMessage(errCode, this.context);
	    }
	    if (bundle == null) {
	    	bundle = new Bundle();
	    }
	    bundle.putInt("resultCode", code);
	    bundle.putString("resultMsg", msg);
	    // With a context and log sending enabled, the first call either shows the consent dialog
	    // or starts the log upload, and returns early. The bundle then goes to the dialog
	    // listeners or to the CompletionHandler, and this method does not answer the caller
	    // itself.
	    if (this.context != null)
	    {
	    	loggerManager = OPLoggerManager.getInstance(this.context, CodeAccuracyDescriptor.decode(""));
	    	if ((loggerManager.getIsSendLog()) && (!this.logDialogShown))
	    	{
	    		OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    		if (loggerManager.getIsConfirmDialog())
	    		{
	    			OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode("") + logDialogShown);
	    			 
	    			showLogConsentDialog(bundle);
	    			 
	    			OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    			return;
	    		}
	    		loggerManager.setModuleName(CodeAccuracyDescriptor.decode(""));
	    		loggerManager.sendLogFileWhihServer(new CompletionHandler(this, bundle));
	    		OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    		return;
	    	}
	    }
	    // Otherwise the Handler is signalled before the caller gets the bundle.
	    notifyFinished();
	    
	    OnePassManager.ResponseToApp(this.callerId, bundle);
	    OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	}
	
	public boolean isLogDialogShown()
	{
	    return this.logDialogShown;
	}
	
	/**
	 * Shows a non-cancelable consent dialog, so the user must press one of its two buttons; both
	 * button listeners receive the result bundle. The dialog is stored for dismissDialog, and
	 * logDialogShown is set so deliverResult does not show it twice.
	 */
	private void showLogConsentDialog(final Bundle mainJobMsg)
	{
		OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);
		alertDialogBuilder.setMessage(loggerManager.getAgreeMsg());
		alertDialogBuilder.setPositiveButton(loggerManager.getPositiveString(), new OPMainScreen(this, mainJobMsg));
		alertDialogBuilder.setNegativeButton(loggerManager.getNegativeString(), new DialogOkListener(this, mainJobMsg));
		alertDialogBuilder.setCancelable(false);
		this.agreeDialog = alertDialogBuilder.create();
		this.agreeDialog.show();
		
		this.logDialogShown = true;
		OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	}
	
	/**
	 * Writes the static flag, so the change is seen by every instance.
	 */
	private void setProcessing(boolean isProcessing)
	{
		OnePassMainController.isProcessing = isProcessing;
	}
	

	
	/**
	 * Copies the request settings from the intent into fields. getExtras must be non-null because
	 * its text is logged. requestType defaults to -1 and the two flags to false. callerId and
	 * requestData keep their earlier values when their extras are absent, while encoding and
	 * extraValue become null.
	 */
	private void readIntentExtras(Intent intent)
	{
	    OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode("") + intent.getExtras().toString());
	    if (intent.hasExtra(CodeAccuracyDescriptor.decode(""))) {
	    	callerId = intent.getStringExtra(CodeAccuracyDescriptor.decode(""));
	    }
	    this.requestType = intent.getIntExtra(CodeAccuracyDescriptor.decode(""), -1);
	    this.authRequired = intent.getBooleanExtra(CodeAccuracyDescriptor.decode(""), false);
	    this.encoding = intent.getStringExtra(CodeAccuracyDescriptor.decode(""));
	    this.extraValue = intent.getStringExtra(CodeAccuracyDescriptor.decode(""));
	    this.flagExtra = intent.getBooleanExtra(CodeAccuracyDescriptor.decode(""), false);
	    if (intent.hasExtra(CodeAccuracyDescriptor.decode(""))) {
	      this.requestData = intent.getStringExtra(CodeAccuracyDescriptor.decode(""));
	    }
	    OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode("") + this.callerId);
	    OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode("") + this.requestType);
	    OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	}
	
	/**
	 * Handles a JSON reply whose resultCode and resultMsg are strings. A code that differs from
	 * the compared constant ends the request with that code parsed as an int. A missing field or
	 * invalid JSON ends with 6020.
	 */
	final void handleJsonResponse(String response)
	{
	    OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    OnePassLogger.i(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode("") + response);
	    
	    try
	    {
	    	JSONObject json = new JSONObject(response);
	      
	    	String errorCode = json.getString("resultCode");
	    	String errorMessage = json.getString("resultMsg");
	      
	      if (!"".equals(errorCode)) {
	    	  finish(Integer.valueOf(errorCode).intValue(), errorMessage);
	    	  return;
	      }
	      // The auth id is stored before requestJobList because that request reads it from
	      // OPDataManager.
	      OPDataManager.setAuthId(json.getJSONObject("resultData").getString(""));
	      requestJobList();
	    }
	    catch (JSONException e)
	    {
	    	OnePassLogger.e(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode("") + e.getMessage());
	    	finish(6020, e.getMessage());
	    }
	    OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	}

	/**
	 * Collects the data to sign from the job list and returns it to the caller with 1200. A p7Sign
	 * job supplies the transaction, its list and any multi-sign entries, joined as one JSON array
	 * string. An Auth job supplies the transaction of its appended p7Sign jobs, so
	 * getAppendJobList must be non-null for it. Later matches overwrite earlier ones.
	 */
	final void sendPlainData()
	{
	    OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	    InfoJob[] jobs = this.jobSession.getJobs();
	    String transaction = null;
	    int index = 0;
	    String[] transactionList = null;
	    String multiSignData = null;
	    for (InfoJob job : jobs)
	    {
	    	if ("p7Sign".equals(job.getJob()))
	    	{
	    		transaction = job.getTransaction();
	    		transactionList = job.getTransactionList();
	    		if (job.getMultiSignData() != null)
	    		{
	    			JsonArray array = new JsonArray();
	    			for (MultiSignDataContext signData : job.getMultiSignData()) {
	    				array.add(signData.toJsonObject());
	    			}
	    			multiSignData = array.toString();
	    		}
	    	}
	    	else if ("Auth".equals(job.getJob()))
	    	{
	    		for (AppendJob appendJob : job.getAppendJobList()) {
	    			if ("p7Sign".equals(appendJob.getJob())) {
	    				transaction = appendJob.getTransaction();
	    			}
	    		}
	    	}
	    }
	    Bundle bundle = new Bundle();
	    bundle.putString("", OPDataManager.getAuthId());
	    // The transaction and each list entry are URL-safe Base64 text decoded to bytes. An empty
	    // transaction adds no plainData. For example, a list of three strings becomes a byte[3][]
	    // under plainDataList.
	    if ((transaction != null) && (!transaction.isEmpty())) {
	    	bundle.putByteArray("plainData", Base64Wrapper.decodeUrlSafeFromString(transaction));
	    }
	    if (transactionList != null)
	    {
	    	int length = transactionList.length;
	    	byte[][] plainDataList = new byte[length][];
	    	for (; index < length; index++) {
	    		plainDataList[index] = Base64Wrapper.decodeUrlSafeFromString(transactionList[index]);
	    	}
	    	bundle.putSerializable("plainDataList", plainDataList);
	    }
	    if (multiSignData != null) {
	    	bundle.putString("multiSignData", multiSignData);
	    }
	    deliverResult(1200, CodeAccuracyDescriptor.decode(""), bundle);
	    OnePassLogger.d(LOG_TAG, CodeAccuracyDescriptor.decode(""), CodeAccuracyDescriptor.decode(""));
	}

	/**
	 * Sets the Handler that notifyFinished signals; it takes effect for any result delivered after
	 * this call.
	 */
	public void setHandler(Handler handler)
	{
	    this.handler = handler;
	}
}
