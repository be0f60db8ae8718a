/*
 * Sends biometric service requests to a remote server and hands each reply back to the caller as a
 * Bundle. Every request method fills a request context, turns it into JSON, stores the caller's
 * requestCode and posts the JSON through RaonHttpRequest.response. The target URL is the static
 * base plus the static path. Responses go to a BioServerResultHandler that holds this manager; it
 * builds a Bundle and calls deliverResult. deliverResult sends that Bundle to the handler given to
 * setResultHandler, tagged with the stored requestCode. The URL parts are static, so they are
 * shared by every instance and must be set before any request is sent.
 */
package com.dalleria.oms.bioserver;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dalleria.common.http.RaonHttpRequest;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.auth.command.UserNameKeyHandle;
import com.dalleria.oms.bioserver.context.RequestContext;
import com.dalleria.oms.bioserver.context.RequestServiceAuthContext;
import com.dalleria.oms.bioserver.context.RequestServiceChangeConfirmContext;
import com.dalleria.oms.bioserver.context.RequestServiceChangeContext;
import com.dalleria.oms.bioserver.context.RequestServiceLockStatusContext;
import com.dalleria.oms.bioserver.context.RequestServiceRegistContext;
import com.dalleria.oms.bioserver.context.RequestServiceReleaseContext;
import com.dalleria.oms.bioserver.context.RequestServiceVerifyContext;

public class BioServerManager {

	//결과값에 대한 결과 key 값들...
	public static final String KEY_RESULTCODE = "resultCode";
	public static final String KEY_RESULTMSG = "resultMsg";
	public static final String KEY_RESULTDATA = "resultData";
	
	public static final String KEY_LOCKSTATUS = "lockStatus";
	public static final String KEY_LOCKDT = "lockDt";
	
	public static final String KEY_LIMITTARGET = "limitTarget";
	public static final String KEY_LOCALFAILCNT = "localFailCnt";
	public static final String KEY_LOCALFAILTYPE = "localFailType";
	public static final String KEY_LOCALFAILALLOWCNT = "localFailAllowCnt";
	
	private static final String TAG = "BioServerManager";
	
	/**
	 * Stays null until SetTopsUrl is called; string concatenation in buildRequestUrl then yields a
	 * URL beginning with the text "null".
	 */
	private static String topsUrl;
	/**
	 * Appended to topsUrl with no separator, so it must begin with "/" and the base must not end
	 * with one; for example, base host:8443 gives host:8443/bioDevice/serviceRequest.do.
	 */
	private static String serviceRequestPath = "/bioDevice/serviceRequest.do";
	
	private Context context;
	/**
	 * Null until setResultHandler is called; while null, deliverResult logs a warning and drops
	 * the result.
	 */
	private Handler resultHandler = null; 
    /**
     * One field shared by all request methods, so only the most recent request's code is kept and
     * attached to whatever reply is delivered next.
     */
    private int requestCode = 0;
    
    /**
     * Created per manager and given a reference to it, so replies to this instance's requests come
     * back through this instance's deliverResult.
     */
    private Handler responseHandler = new BioServerResultHandler(this);
	
	public BioServerManager(Context context) {
		
		OnePassLogger.d(TAG, "BioServerManager", RequestContext.decode(""));
		
		// Kept only to be passed to each HTTP request.
		this.context = context;
		
		OnePassLogger.d(TAG, "BioServerManager", UserNameKeyHandle.decryptString(""));
		
	}

	//tops 주소 설정하는 부분...
	public static String GetServiceRequestPath()
    {
        return serviceRequestPath;
    }
	
	public static String GetTopsUrl()
    {
        return topsUrl;
    }
	
	public static void SetServiceRequestPath(String path)
    {
		// Takes effect from the next request, because buildRequestUrl reads the static fields on
		// every call.
		serviceRequestPath = path;
    }

	public static void SetTopsUrl(String topsSvr)
    {
		topsUrl = topsSvr;
    }
	
	/**
	 * The URL is rebuilt for every request instead of cached, so changing the base or path between
	 * requests redirects later requests.
	 */
	private String buildRequestUrl() {
		OnePassLogger.i(TAG, UserNameKeyHandle.decryptString(""), RequestContext.decode("") + BioServerManager.GetTopsUrl() + BioServerManager.GetServiceRequestPath());

		return BioServerManager.GetTopsUrl() + BioServerManager.GetServiceRequestPath();
		
	}
	
	
	
	public void isEnrollment() {
		
	}
	
	/*
	 * 사용자 등록 
	 * @param bioData
	 * @param deviceId
	 * @param keyId
	 * @param trId(거래 ID)
	 * @param requestCode(결과 메시지의 what 값)
	 */
	public void regist(String bioData, String deviceId, String keyId, String trId, int requestCode) {
  
		OnePassLogger.d(TAG, UserNameKeyHandle.decryptString(""), RequestContext.decode(""));

		// The registration payload carries the bio data together with the device, key and
		// transaction IDs.
		RequestServiceRegistContext reqContext = new RequestServiceRegistContext();
		reqContext.setBioData(bioData);
		//디바이스 ID
		reqContext.setDeviceId(deviceId);
		//키 ID
		reqContext.setKeyId(keyId);
		//거래 ID
		reqContext.setTrId(trId);

		// The JSON is built before requestCode is stored; neither step depends on the other.
		String sJsonString = reqContext.toJSON();

		// Must be stored before the request is posted so that deliverResult can set msg.what to
		// this value; a second request sent before this reply arrives replaces it.
		this.requestCode = requestCode; 
		
		OnePassLogger.i(TAG, UserNameKeyHandle.decryptString(""), reqContext.toString());
		OnePassLogger.i(TAG, RequestContext.decode(""), UserNameKeyHandle.decryptString("") + requestCode);

		// All operations share one URL and differ only by this operation name and the JSON body;
		// the reply reaches the caller through responseHandler and deliverResult.
		RaonHttpRequest.response(this.context, buildRequestUrl(), "requestServiceRegist", sJsonString, responseHandler);

		OnePassLogger.d(TAG, RequestContext.decode(""), UserNameKeyHandle.decryptString(""));

	}

	/*
	 * 사용자에 대한 레지스트 삭제 
	 */
	public void deregist(String deviceId, String[] keyIds,String trId, int requestCode)
	{
		OnePassLogger.d(TAG, RequestContext.decode(""), UserNameKeyHandle.decryptString(""));

		// The release payload takes an array of key IDs, so one call can remove several keys for
		// the same device.
		RequestServiceReleaseContext reqContext = new RequestServiceReleaseContext();
		reqContext.setDeviceId(deviceId);
		reqContext.setKeyIds(keyIds);
		reqContext.setTrId(trId);
		
    	String sJsonString = reqContext.toJSON();
    	
    	this.requestCode = requestCode;
    	
    	 OnePassLogger.i(TAG, RequestContext.decode(""), reqContext.toString());
    	 OnePassLogger.i(TAG, UserNameKeyHandle.decryptString(""), RequestContext.decode("") + requestCode);
    	
    		// The operation name "requestServiceRelease" is what tells the server which action to
    		// perform at the shared URL.
    		RaonHttpRequest.response(this.context, buildRequestUrl(), "requestServiceRelease", sJsonString, responseHandler);

			OnePassLogger.d(TAG, UserNameKeyHandle.decryptString(""), RequestContext.decode(""));

	}

	/*
	 * 사용자 정보 변경
	 */
	public void change(String keyId, String oldBioData, String bioData, 
			String deviceId, String trId, String siteId, String svcId, int requestCode)
	{
		OnePassLogger.d(TAG, UserNameKeyHandle.decryptString(""), RequestContext.decode(""));

		// Both the old and the new bio data are sent, together with the site and service IDs.
		RequestServiceChangeContext reqContext = new RequestServiceChangeContext();
		reqContext.setDeviceId(deviceId);
		reqContext.setKeyId(keyId);
		reqContext.setBioData(bioData);
		reqContext.setOldBioData(oldBioData);
		reqContext.setTrId(trId);
		reqContext.setSiteId(siteId);
		reqContext.setSvcId(svcId);

    	String sJsonString = reqContext.toJSON();
    	
    	this.requestCode = requestCode;

		OnePassLogger.i(TAG, UserNameKeyHandle.decryptString(""), reqContext.toString());
		OnePassLogger.i(TAG, RequestContext.decode(""), UserNameKeyHandle.decryptString("") + requestCode);
    	
    	RaonHttpRequest.response(this.context, buildRequestUrl(), "requestServiceChange", sJsonString, responseHandler);

		OnePassLogger.d(TAG, RequestContext.decode(""), UserNameKeyHandle.decryptString(""));

	}
	
	/*
	 * 사용자에 대한 변경  confirm 부분 
	 * 사용자 정보 변경 후에 confirm 하는 부분 
	 */
	public void changeConfirm(String trId, int requestCode)
	{
		OnePassLogger.d(TAG, RequestContext.decode(""), UserNameKeyHandle.decryptString(""));
	
		// Only the transaction ID is sent; no device, key or bio data goes with this request.
		RequestServiceChangeConfirmContext reqContext = new RequestServiceChangeConfirmContext();
		reqContext.setTrId(trId);
		
    	String sJsonString = reqContext.toJSON();
    	this.requestCode = requestCode;
    	
    	 OnePassLogger.i(TAG, RequestContext.decode(""), reqContext.toString());
    	 OnePassLogger.i(TAG, UserNameKeyHandle.decryptString(""), RequestContext.decode("") + requestCode);
    	
    	//tops 서버에서 처리 
    		RaonHttpRequest.response(this.context, buildRequestUrl(), "requestServiceChangeConfirm", sJsonString, responseHandler);

			OnePassLogger.d(TAG, UserNameKeyHandle.decryptString(""), RequestContext.decode(""));

	}


	/*
	 * 인증
	 */
	public void authenticate(String bioData, String deviceId, String keyId,
			 String trId, String aaid, int requestCode)
	{
		OnePassLogger.d(TAG, UserNameKeyHandle.decryptString(""), RequestContext.decode(""));

		// Same fields as registration plus the aaid value.
		RequestServiceAuthContext reqContext = new RequestServiceAuthContext();
		reqContext.setBioData(bioData);
		reqContext.setDeviceId(deviceId);
		reqContext.setKeyId(keyId);
		reqContext.setTrId(trId);
		reqContext.setAaid(aaid);

    	String sJsonString = reqContext.toJSON();
    	this.requestCode = requestCode;


		OnePassLogger.i(TAG, UserNameKeyHandle.decryptString(""), reqContext.toString());
		OnePassLogger.i(TAG, RequestContext.decode(""), UserNameKeyHandle.decryptString("") + requestCode);
    	RaonHttpRequest.response(this.context, buildRequestUrl(), "requestServiceAuth", sJsonString, responseHandler);

    	
		OnePassLogger.d(TAG, RequestContext.decode(""), UserNameKeyHandle.decryptString(""));

	}
	
	/*
	 * 사용자 정보 변경 체크 함수 
	 */
	public void changeVerify(String deviceId, String keyId, String bioData, 
			String trId, String siteId, String svcId, String aaid, int requestCode) {
		
	
		OnePassLogger.d(TAG, RequestContext.decode(""), UserNameKeyHandle.decryptString(""));

		// Carries the authentication fields together with the site and service IDs.
		RequestServiceVerifyContext reqContext = new RequestServiceVerifyContext();
		reqContext.setDeviceId(deviceId);
		reqContext.setKeyId(keyId);
		reqContext.setBioData(bioData);
		reqContext.setTrId(trId);
		reqContext.setSiteId(siteId);
		reqContext.setSvcId(svcId);
		reqContext.setAaid(aaid);

    	String sJsonString = reqContext.toJSON();
    	
    	this.requestCode = requestCode;

		OnePassLogger.i(TAG, RequestContext.decode(""), reqContext.toString());
		OnePassLogger.i(TAG, UserNameKeyHandle.decryptString(""), RequestContext.decode("") + requestCode);
    	
    	RaonHttpRequest.response(this.context, buildRequestUrl(), "requestServiceVerify", sJsonString, responseHandler);

		OnePassLogger.d(TAG, UserNameKeyHandle.decryptString(""), RequestContext.decode(""));

	}
	
	
	//락이 걸렸는지 안 걸렸는지 여부를 체크함....
	public void checkLockStatus(String keyId, String siteId, String svcId, String deviceId, int requestCode)
	{
		OnePassLogger.d(TAG, RequestContext.decode(""), UserNameKeyHandle.decryptString(""));

		// No bio data is sent; the lookup uses only the key, site, service and device IDs.
		RequestServiceLockStatusContext reqContext = new RequestServiceLockStatusContext();
		reqContext.setKeyId(keyId);
		reqContext.setSiteId(siteId);
		reqContext.setSvcId(svcId);
		reqContext.setDeviceId(deviceId);

    	String sJsonString = reqContext.toJSON();

    	this.requestCode = requestCode;

		OnePassLogger.i(TAG, RequestContext.decode(""), reqContext.toString());
		OnePassLogger.i(TAG, UserNameKeyHandle.decryptString(""), RequestContext.decode("") + requestCode);

		RaonHttpRequest.response(this.context, buildRequestUrl(), "requestServiceChkLockSts", sJsonString, responseHandler);

		OnePassLogger.d(TAG, UserNameKeyHandle.decryptString(""), RequestContext.decode(""));

	}
	
	/*
	 * 결과를 전달받을 핸들러 설정
	 */
	public void setResultHandler(Handler result) {

		OnePassLogger.d(TAG, UserNameKeyHandle.decryptString(""), RequestContext.decode(""));

		// The handler is read when a reply arrives, not when the request is sent, so replacing it
		// redirects replies that are still pending.
		this.resultHandler = result;

		OnePassLogger.d(TAG, UserNameKeyHandle.decryptString(""), RequestContext.decode(""));

	}//결과값에 대한 데이터 처리......

    /**
     * Package-private and final; called by BioServerResultHandler once for each reply it
     * processes.
     */
    final void deliverResult(Bundle result) {

		OnePassLogger.d(TAG, UserNameKeyHandle.decryptString(""), RequestContext.decode(""));

        // Without a result handler the Bundle is dropped and the caller receives nothing for this
        // reply.
        if (resultHandler == null) {
			OnePassLogger.w(TAG, UserNameKeyHandle.decryptString(""), RequestContext.decode(""));
			OnePassLogger.d(TAG, UserNameKeyHandle.decryptString(""), RequestContext.decode(""));

            return;
        }

        // The message is taken from the handler's pool; what carries the stored requestCode so the
        // caller can tell which request this answers.
        Message msg = resultHandler.obtainMessage();
        msg.what = requestCode;
        msg.setData(result);
        //결과를 리턴하는 부분......

		resultHandler.sendMessage(msg);

		OnePassLogger.d(TAG, UserNameKeyHandle.decryptString(""), RequestContext.decode(""));

    }
    
    
}
