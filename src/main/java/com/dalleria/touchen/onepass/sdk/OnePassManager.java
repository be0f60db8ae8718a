/*
 * Acts as the app-facing entry point of the SDK. Static setters push UI, network and logging
 * options into shared stores such as ServerConfig and OPDataManager. Instance methods check their
 * arguments, then post a Bundle to an internal message handler, and return 1200 when the work was
 * posted rather than when it finished. A static busy flag lets only one posted request be
 * outstanding at a time; ResponseToApp, the constructors and release clear it. Results come back
 * through a static map from a request key to a handler and message id, filled by createCallbackKey
 * and drained by ResponseToApp.
 */
package com.dalleria.touchen.onepass.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.priretec.fido.client.process.UAFFacetID;
import com.priretec.fido.uaf.protocol.AttestationCertificateChain;
import com.dalleria.common.OPHandler;
import com.dalleria.common.crypto.OPSha256;
import com.dalleria.common.error.OPException;
import com.dalleria.common.http.RaonHttpManager;
import com.dalleria.common.http.RaonHttpRequest;
import com.dalleria.common.lifecycle.IOPLifeCycleListener;
import com.dalleria.common.lifecycle.OPLifeCycle;
import com.dalleria.common.logger.OPLoggerManager;
import com.dalleria.common.logger.OnePassLogger;
import com.priretec.fido.util.Base64Wrapper;
import com.dalleria.touchen.onepass.sdk.callback.IOnePassAsmListUIHelper;
import com.dalleria.touchen.onepass.sdk.common.RaonUtil;
import com.dalleria.touchen.onepass.sdk.common.ResponseParser;
import com.dalleria.touchen.onepass.sdk.common.RandomStringGenerator;
import com.dalleria.touchen.onepass.sdk.common.DeviceInfo2;
import com.dalleria.touchen.onepass.sdk.context.AdditionalSPassResponseContext;
import com.dalleria.touchen.onepass.sdk.context.DeviceInfoUpdateContext;
import com.dalleria.touchen.onepass.sdk.datastore.ServerConfig;
import com.dalleria.touchen.onepass.sdk.datastore.OPDataManager;
import com.dalleria.touchen.onepass.sdk.structs.AuthInfo2;
import com.dalleria.touchen.onepass.sdk.tokenmanager.TokenDbHelper;
import com.dalleria.touchen.onepass.sdk.tokenmanager.AuthKeyManager;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * 원패스 SDK의 기능과 관련된 메소드와 상수값을 제공하는 클래스
 */

public class OnePassManager implements IOPLifeCycleListener {
	private static final String			TAG			= "OnePassManager";

	/**
	 * Message.what for the Bundles posted by sendRequest. registerMessageWhat marks those posted
	 * by sendTokenRequest, and supportedMessageWhat those posted by isSupportedDevice. Each of the
	 * three carries its own set of keys.
	 */
	private final int					authMessageWhat = 10000;

	private final int					registerMessageWhat = 10001;

	private final int					supportedMessageWhat = 10002;

	/**
	 * Bundle key under which every posted request carries the message id the caller passed in.
	 */
	private final String				whatKey = "WHAT";

	/**
	 * 원패스 SDK 요청에 대한 응답 결과값 중 Short 타입의 값인 결과 코드의 Key 문자열
	 */
	public static final String	RESULT_CODE						= "resultCode";

	/**
	 * 원패스 SDK 요청에 대한 응답 결과값 중 String 타입의 값인 결과 메시지의 Key 문자열
	 */
	public static final String	RESULT_MSG						= "resultMsg";

	/**
	 * 원패스 SDK 요청에 대한 응답 결과값 중 byte[] 값을 가지는 배열의 Key 문자열
	 */
	public static final String	RESULT_DATA						= "resultData";

	/**
	 * 멀티사인 요청 결과를 설정할 때 사용하는 Key 문자열
	 */
	public static final String RESULT_MULTISIGNDATA = "multiSignData";

	/**
	 * 멀티사인 요청 결과를 Parcelable 형식으로 설정할 때 사용하는 Key 문자열
	 */
	public static final String RESULT_MULTISIGNDATA_PARCELABLE = "multiSignDataParcelable";
	
	/**
	 * MultiSignedData content val <br>
	 * 
	 * @see #RESULT_MULTISIGNDATA_PARCELABLE
	 */
	public static final String RESULT_MULTISIGNEDDATA_SIGNEDDATA = "signedData";
	
	/**
	 * MultiSignedData content id <br>
	 * 
	 * @see #RESULT_MULTISIGNDATA_PARCELABLE
	 */
	public static final String RESULT_MULTISIGNEDDATA_SIGNREQID = "signReqId";
	
	/**
	 * MultiSignedData content key <br>
	 * 
	 * @see #RESULT_MULTISIGNDATA_PARCELABLE
	 */
	 public static final String RESULT_MULTISIGNEDDATA_SIGNTYPE = "signType";

	/**
	 * PKCS#7 규격 전자서명 요청 결과를 지정하는 Key 문자열
	 */
	public static final String	RESULT_P7SIGNEDDATA				= "p7SignedData";

	/**
	 * PKCS#7 규격 전자서명 요청 결과 목록을 지정하는 Key 문자열
	 */
	public static final String	RESULT_P7SIGNEDDATALIST     = "p7SignedDataList";

	/**
	 * PDF 규격 전자서명 요청 결과를 지정하는 Key 문자열
	 */
	public static final String	RESULT_PDFSIGNEDDATA     		= "PDFSignedData";

	/**
	 * PDF 규격 전자서명 요청 결과 목록을 지정하는 Key 문자열
	 */
	public static final String	RESULT_PDFSIGNEDDATALIST     	= "PDFSignedDataList";

	/**
	 * 복호화된 평문 데이터 요청 결과를 지정하는 Key 문자열
	 */
	public static final String	RESULT_PLAINDATA				= "plainData";

	/**
	 * 복호화된 평문 데이터 목록 요청 결과를 지정하는 Key 문자열
	 */
	public static final String	RESULT_PLAINDATALIST            = "plainDataList";

	/**
	 * JWT 요청 결과를 지정하는 Key 문자열
	 */
	public static final String	RESULT_JWT				= "JsonWebToken";

	/**
	 * 트랜잭션 아이디 결과를 지정하는 Key 문자열
	 */
	public static final String	RESULT_TRANID					= "";

	/**
	 * HTTP 응답 결과를 지정하는 Key 문자열
	 */
	public static final String	RESULT_HTTP_OK				= "";

	/**
	 * DER 형식 인증서 결과를 지정하는 Key 문자열
	 */
	public static final String	RESULT_CERT_DER				= "";

	/**
	 * PEM 형식 인증서 결과를 지정하는 Key 문자열
	 */
	public static final String	RESULT_CERT_PEM				= "";

	/**
	 * RValue 결과를 지정하는 Key 문자열
	 */
	public static final String	RESULT_RVALUE				= "RValue";

	/**
	 * 세션 키 결과를 지정하는 Key 문자열
	 */
	public static final String	RESULT_SESSIONKEY				= "sessionKey";

	/**
	 * 보안 토큰 결과를 지정하는 Key 문자열
	 */
	public static final String	RESULT_SECURETOKEN				= "securetoken";

	/**
	 * 차단 대상 종류를 지정하는 Key 문자열
	 */
	public static final String	RESULT_LIMITTARGET				= "limitTarget";

	/**
	 * Lock 상태를 지정하는 Key 문자열
	 */
	public static final String	RESULT_LOCKSTATUS				= "lockStatus";

	/**
	 * 서비스 이용이 불가능한 일시를 지정하는 Key 문자열
	 */
	public static final String	RESULT_LOCKDT					= "lockDt";

	/**
	 * 거래 내용 요청 결과를 지정하는 Key 문자열
	 */
	public static final String	RESULT_TRANSACTIONCONTENT		= "transactionContent";

	public static final String	AUTHENTICATOR_FINGERPRINT		= "Fingerprint";

	public static final String	AUTHENTICATOR_IRIS		= "Iris";

	public static final int		BACKGROUND_DEFAULT				= 0;

	public static final int		BACKGROUND_TRANSLUCENT			= -2;

	public static final int		BACKGROUND_TRANSPARENT			= -1;

	/**
	 * 원패스 SDK 요청 처리 성공 결과 코드
	 */
	public static final short	RESULT_OK					= 1200;

	/**
	 * 등록요청 지원 구분값 전달을 위해 사용하는 Key 문자열
	 */
	public static final String RESULT_ISSUPPORTEDDEVICE     = "issupporteddevice";

	/**
	 * 등록가능 AAID Count 요청을 위해 사용하는 Key 문자열
	 */
	public static final String RESULT_ALLOWEDCOUNT = "allowedaaidcount";

	/**
	 * 지원 AAID List 요청을 위해 사용하는 Key 문자열
	 */
	public static final String RESULT_SUPPORTEDAAIDS = "supportedaaids";
	
	/**
	 * 로컬 실패 정책 검사 횟수 확인을 위해 사용하는 Key 문자열
	 */
	public static final String RESULT_LOCALFAILCNT = "localFailCnt";
	
	/**
	 * 로컬 실패 정책 검사 횟수 최대치 확인을 위해 사용하는 Key 문자열
	 */
	public static final String RESULT_LOCALFAILALLOWCNT = "localFailAllowCnt";
	
	/**
	 * 로컬 실패 정책 Lock 적용 시간 확인을 위해 사용하는 Key 문자열
	 */
	public static final String RESULT_LOCALFAILLOCKTIME = "localFailLockTime";
	
	/**
	 * 로컬 실패 정책 실패 유형 확인을 위해 사용하는 Key 문자열
	 */
	public static final String RESULT_LOCALFAILTYPE = "localFailType";
	
	/**
	 * ASM 내부 처리 현황을 호출 애플리케이션에 전달하기 위해 사용하는 Key 문자열
	 */
	public static final String RESULT_ASMPROCESSSTATUS = "asmprocessstatus";

	/**
	 * 응답 결과에 부가 메시지를 전달할 때 사용되는 Key 문자열
	 */
	public static final String	APPEND_RESULT_MSG			= "APPENDMESSAGE";

	/**
	 * 응답 결과에 부가 결과 코드를 전달할 때 사용되는 Key 문자열
	 */
	public static final String	APPEND_RESULT_CODE			= "APPENDRESULT";

	/**
	 * 등록 요청 입력값
	 */
	public static final String	BIZ_REG_1					= "";

	/**
	 * 등록 해지 요청 입력값
	 */
	public static final String	BIZ_DREG_2					= "";

	/**
	 * 인증 요청 입력값
	 */
	public static final String	BIZ_AUTH_3					= "";

	/**
	 * 인증수단 변경 요청 입력값
	 */
	public static final String	BIZ_CHANGE_4				= "";

	/**
	 * 등록확인 요청 입력값
	 */
	public static final String	BIZ_REGCONFIRM_5					= "";

	/**
	 * 재등록 요청 입력값
	 */
	public static final String	BIZ_REREG_6				= "";

	/**
	 * 간편인증 요청 입력값
	 */
	public static final String	BIZ_SIMPLE_AUTH_7				= "";

	/**
	 * 인증 시작
	 */
	public static final int		ASM_STATUS_AUTH_START			= 1;

	/**
	 * 인증 성공
	 */
	public static final int		ASM_STATUS_AUTH_SUCCESS			= 2;

	/**
	 * 인증 실패
	 */
	public static final int		ASM_STATUS_AUTH_FAIL			= 3;

	/**
	 * 인증수단 등록 시작
	 */
	public static final int		ASM_STATUS_REG_START			= 4;

	/**
	 * 인증수단 등록 성공
	 */
	public static final int		ASM_STATUS_REG_SUCCESS			= 5;

	/**
	 * 인증수단 등록 실패
	 */
	public static final int		ASM_STATUS_REG_FAIL				= 6;

	// 저장 가능한 토큰 데이터의 최대 바이트 길이
	private static final int	MAX_DATA_SIZE					= 239;

	/**
	 * Receives the HTTP reply of the static RegistrationPush upload. Being static, it is shared by
	 * all instances.
	 */
	private static OPHandler			httpHandler = new DefaultHttpHandler();

	/**
	 * Set by the static RegistrationPush, and each call overwrites the values of the previous one.
	 */
	static Context	context				= null;
	
	static Handler			callbackHandler			= null;
	
	/**
	 * Starts at -1. Both RegistrationPush and the instance method registrationPush overwrite it
	 * with the caller's request code.
	 */
	static int				pushRequestCode				= -1;

	/**
	 * Released by releaseResources and cancelled by onStopBackground. No method in this class
	 * assigns it a non-null value.
	 */
	OnePassMainController asmManager = null;
	/**
	 * Busy flag shared by every instance. It is true from the moment a request is posted until
	 * ResponseToApp, a constructor or releaseResources clears it. While it is true, sendRequest,
	 * sendTokenRequest and isSupportedDevice refuse new work with 6073.
	 */
	private static boolean				selfPermissionChecked	= false;

	/**
	 * Most recently registered callback target. findCallback falls back to it when the map is
	 * null, and ResponseToApp clears it after every delivery attempt, whether or not a target was
	 * found.
	 */
	private static MessageTarget currentCallback;

	/**
	 * Static map from request key to MessageTarget. createCallbackKey creates it lazily and
	 * releaseResources sets it to null, so keys issued before a release are not found afterwards.
	 */
	private static Map<String, Object> pendingCallbacks;

	/**
	 * Stored by SetSSLSocketFactory and returned by GetSSLSocketFactory. No method in this class
	 * passes it anywhere itself.
	 */
	private static SSLSocketFactory sslSocketFactory;

	/**
	 * Color resource id applied by ChangeStatusBarColor. The default 0, like any value that is not
	 * positive, leaves the window's status bar as it is.
	 */
	private static int statusBarColor = 0;
	private static boolean lightStatusBar = false;

	/**
	 * Navigation bar color resource id and its light flag. Both are only stored by
	 * SetNavigationBarColor and exposed through the getters.
	 */
	private static int navigationBarColor = 0;
	private static boolean lightNavigationBar = false;
	private static boolean deviceIdForAppToApp = false;

	/**
	 * Context given to the constructor. It backs the token database, the key manager and the
	 * device info calls, and releaseResources sets it to null.
	 */
	Context appContext;

	/**
	 * Progress resource id. The handler constructor sets it to 0 and setProgressResID overwrites
	 * it.
	 */
	int progressResId;
	
	/**
	 * storeInitInfo resets it, and so does releaseResources. A value set with setUID therefore
	 * only survives if setUID is called after setInitInfo.
	 */
	String uid;

	/**
	 * 전송서버 접속을 위한 URL
	 */
	String topsUrl;

	/**
	 * 비즈니스 서버 주소
	 */
	String serverPath;

	/**
	 * 사용자 에이전트
	 */
	String userAgent;

	/**
	 * 사용자 아이디
	 */
	String userID;

	/**
	 * 인증처리 요청 콜백
	 */
	Handler responseHandler = null;
	
	/**
	 * Set to true by getTransactionContent and getPlainData after they call sendRequest, whatever
	 * code sendRequest returned. Nothing in this class sets it back to false.
	 */
	Boolean requestPending = false; 

	/**
	 * 인증 방식
	 */
	String verifyType = null;

	/**
	 * 콜백으로 반환할 평문 데이터
	 * 
	 * @see #setPlainDataToCompare
	 * @see #setPlainDataVisible
	 */
	byte[][] plainDataToCompare = null;

	/**
	 * Whether plain data goes back through the callback, and the charset name to use for it.
	 * setPlainDataVisible sets both together.
	 */
	boolean plainDataVisible = false;

	String plainDataEncoding = "UTF-8";

	/**
	 * 콜백으로 반환할 ASM 모듈 프로세스 처리 상태 값 ID 값
	 */
	String asmProcessToken = null;
	
	/**
	 * When true, onStopBackground leaves the controller alone instead of failing it with a cancel.
	 */
	boolean customViewEnabled = false;
	
	/**
	 * Lifecycle watcher built with this instance as its listener. onStopBackground removes its
	 * observer.
	 */
	OPLifeCycle lifeCycle = null;
	
	/**
	 * Takes the HTTP reply of the instance method registrationPush and holds a reference to this
	 * manager.
	 */
	private OPHandler pushResponseHandler = new UafResponseHandler2(this);
	
	/**
	 * Target of every Bundle posted by sendRequest, sendTokenRequest and isSupportedDevice. It is
	 * built with this manager, so it can reach the instance state.
	 */
	private OPHandler messageHandler = new OnePassMessageHandler(this);

	/**
	 * Builds a manager without a response handler. request, requestByQR, requestByPush,
	 * getTransactionContent and getPlainData return 6028 until setResponseHandler supplies one.
	 * Clearing the static busy flag here also frees a request that another instance still has
	 * marked as outstanding.
	 */
	public OnePassManager(Context context) {
		OnePassLogger.d(TAG, "OnePassManager", AttestationCertificateChain.unmaskString(""));
		OnePassLogger.i(TAG, "OnePassManager", (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(context.getClass()).toString());
		appContext = context;
		setSelfPermissionChecked(false);
		// Hands the app's package name to the shared data store before any request is made.
		OPDataManager.setMessage(appContext.getPackageName());
		// Passes this instance to the lifecycle watcher as its IOPLifeCycleListener.
		lifeCycle = new OPLifeCycle(this);
		OnePassLogger.d(TAG, "OnePassManager", AttestationCertificateChain.unmaskString(""));
	}

	/**
	 * Same setup as the one-argument constructor, but it also stores the handler that receives
	 * results and sets the progress resource to 0.
	 */
	public OnePassManager(Context context, Handler handler) {
		OnePassLogger.d(TAG, "OnePassManager", AttestationCertificateChain.unmaskString(""));
		OnePassLogger.i(TAG, "OnePassManager", (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(context.getClass()).toString());
		appContext = context;
		responseHandler = handler;
		progressResId = 0;
		setSelfPermissionChecked(false);
		OPDataManager.setMessage(appContext.getPackageName());
		lifeCycle = new OPLifeCycle(this);
		OnePassLogger.d(TAG, "OnePassManager", AttestationCertificateChain.unmaskString(""));
	}

	/**
	 * Touches the window only on API 21 and later, and only when SetStatusBarColor stored a
	 * positive value. The value is resolved through getResources().getColor, so it must be a color
	 * resource id, not an ARGB color. For example, 0 skips the call entirely.
	 */
	public static void ChangeStatusBarColor(Activity activity){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (statusBarColor > 0) {
				activity.getWindow().setStatusBarColor(activity.getResources().getColor(statusBarColor));
			}
		}

	}

	/**
	 * Passes the flag straight to ServerConfig.setInitialized. The surrounding log calls are the
	 * only other effect.
	 */
	public static void EnableBackKey(boolean flag) {
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(flag).toString());
		ServerConfig.setInitialized(flag);
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
	}

	/**
	 * Passes the flag straight to ServerConfig.setSecureFlag.
	 */
	public static void EnableCancelPopup(boolean flag)
	{
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(flag).toString());
		ServerConfig.setSecureFlag(flag);
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
	}

	/**
	 * Passes the flag straight to OPDataManager.setCancelled.
	 */
	public static void EnableCollectingPersonalInfo(boolean flag)
	{
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(flag).toString());
		OPDataManager.setCancelled(flag);
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
	}

	/**
	 * Passes the flag straight to OPDataManager.setEnabled.
	 */
	public static void EnableCollectingUICCID(boolean flag)
	{
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0,AttestationCertificateChain.unmaskString("")).append(flag).toString());
		OPDataManager.setEnabled(flag);
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
	}

	/**
	 * 애플리케이션의 Facet ID를 반환한다. 실패하면 null을 반환한다.
	 * @param context
	 * @return
	 */
	public static String GetAppID(Context context) {
		// Any exception from the facet id computation is printed and becomes a null return, so
		// callers must be ready for null.
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		String appid = null;
		try
		{
			appid = UAFFacetID.computeFacetId(context);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			appid = null;
		}
		return appid;
	}

	public static String GetDeviceID(Context context)
	{
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		// Reads the id from OPDataManager on every call. Nothing is cached in this class.
		String deviceID = OPDataManager.getDeviceId(context);
		return deviceID;
	}

	public static boolean GetDeviceIDForAppToApp() {
		return deviceIdForAppToApp;
	}

	public static boolean GetLightStatusBar(){
		return lightStatusBar;
	}

	public static int GetNavigationBarColor(){
		return navigationBarColor;
	}

	public static SSLSocketFactory GetSSLSocketFactory() {
		return sslSocketFactory;
	}

	public static String GetVersion() {
		return "";
	}

	public static Boolean IsLightNavigationBar(){
		return lightNavigationBar;
	}

	/**
	 * Only writes log lines and changes no state.
	 */
	public static void PrepareInit(Context context) {

		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
	}

	/**
	 * Static push-id upload. It stores the context, handler and request code in the static fields,
	 * builds a device info JSON body holding the push id, and posts it to topsUrl followed
	 * directly by ServerConfig.getDeviceBizPath(). The two strings are joined with no separator,
	 * so a base of A and a path of /b give A/b. It returns nothing, and the reply goes to
	 * httpHandler.
	 */
	public static void RegistrationPush(String deviceId, Context context, Handler handler, int requestCode, String topsUrl) {
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(deviceId).toString());
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(requestCode).toString());
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(topsUrl).toString());
		OnePassManager.context = context;
		OnePassManager.callbackHandler = handler;
		OnePassManager.pushRequestCode = requestCode;
		// The device info object is initialised with the context before the push id is set and the
		// body is serialised, the same order registrationPush uses.
		DeviceInfoUpdateContext updateContext = new DeviceInfoUpdateContext();
		updateContext.init(context);
		updateContext.setPushId(deviceId);
		String json = updateContext.toJSON();
		// No request is sent when the body is null or empty. The static context, handler and
		// request code have already been overwritten by then.
		if (json != null && !json.isEmpty())
			RaonHttpRequest.response(context, (new StringBuilder()).insert(0, topsUrl).append(ServerConfig.getDeviceBizPath()).toString(), AttestationCertificateChain.unmaskString(""), json, httpHandler);
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
	}

	/*
	 * 요청 아이디에 등록된 핸들러로 결과 Bundle을 전달한다.
	 */
	public static void ResponseToApp(String requestId, Bundle data) {
		// Clears the auth id and the busy flag before the lookup, so even an unknown request id
		// frees the manager for a new request. The target is removed from the map and
		// currentCallback is cleared afterwards. When there is no map at all, findCallback hands
		// back currentCallback, so the latest registration still gets the result.
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(requestId).toString());
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(data).toString());
		OPDataManager.setAuthId(null);
		setSelfPermissionChecked(false);
		MessageTarget target = findCallback(requestId, true);
		currentCallback = null;
		// No registered target: the result is dropped after a warning and nothing is sent.
		if (target == null) {
			OnePassLogger.w(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
			OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
			return;
		}
		Handler handler = target.handler;
		// The message comes from the target's own handler and carries the what value stored when
		// the key was created. The caller therefore sees the message id it registered with, not
		// the message type of the current request.
		Message message = handler.obtainMessage();
		message.setData(data);
		message.what = target.messageWhat;
		handler.sendMessage(message);
		RaonUtil.checkTimeEnd(AttestationCertificateChain.unmaskString(""));
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
	}

	public static void SetBizRequestPath(String bizPath) {
		ServerConfig.setBizPath(bizPath);
	}

	public static void SetCACertificate(byte[] CAcertificate) {
		OPDataManager.setData(CAcertificate);
	}

	/**
	 * Passes the flag straight to ServerConfig.setLoggable.
	 */
	public static void SetCheckSelfPermission(boolean flag)
	{
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(flag).toString());
		ServerConfig.setLoggable(flag);
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
	}

	public static void SetDeviceBizRequestPath(String deviceBizPath) {
		ServerConfig.setDeviceBizPath(deviceBizPath);
	}

	/**
	 * Storage of the id is left to RaonUtil.SetDeviceID, using the given context.
	 */
	public static void SetDeviceID(String deviceID, Context context) {
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(deviceID).toString());
		RaonUtil.SetDeviceID(deviceID, context);
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
	}

	public static void SetDeviceIDForAppToApp(boolean deviceIdForAppToApp) {
		OnePassManager.deviceIdForAppToApp = deviceIdForAppToApp;
	}

	/**
	 * Keeps the bold and regular typefaces in OPDataManager as given.
	 */
	public static void SetFont(Typeface boldTypeface, Typeface typeface)
	{
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		OPDataManager.setBoldTypeface(boldTypeface);
		OPDataManager.setTypeface(typeface);
	}

	/**
	 * 연결 및 읽기 타임아웃(초)을 설정
	 * 
	 * @param connectionTimeout
	 * @param readTimeout
	 */
	@Deprecated
	public static void SetHttpConnectionTimeout(int connectionTimeout, int readTimeout)
	{
		// Both values are in seconds and are forwarded unchanged to RaonHttpManager.
		RaonHttpManager.setConnectionTimeoutSec(connectionTimeout);
		RaonHttpManager.setReadTimeoutSec(readTimeout);
	}

	public static void SetLightStatusBar(boolean flag){
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(flag).toString());
		lightStatusBar = flag;
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
	}

	/**
	 * Stores the allowed AAID list in OPDataManager through setItems.
	 */
	public static void SetLocalAAIDAllowList(String[] aaids) {
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		OPDataManager.setItems(aaids);
	}

	/**
	 * Only stores the color resource id and the light flag. No method in this class applies them
	 * to a window the way ChangeStatusBarColor does for the status bar.
	 */
	public static void SetNavigationBarColor(int colorResourceId, boolean setLightEffect){
		navigationBarColor = colorResourceId;
		lightNavigationBar = setLightEffect;
	}


	/**
	 * The theme value goes to OPDataManager.setAttempts.
	 */
	public static void SetPopupTheme(int theme){
		OPDataManager.setAttempts(theme);
	}

	public static void SetPopupTitle(String title) {
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(title).toString());
		OPDataManager.setAppLabel(title);
	}

	/**
	 * The push id goes to OPDataManager.setUrl.
	 */
	public static void SetPushID(String id) {
		OPDataManager.setUrl(id);
	}

	public static void SetSSLSocketFactory(SSLSocketFactory factory) {
		sslSocketFactory = factory;
	}

	public static void SetStatusBarColor(int colorResourceId){
		statusBarColor = colorResourceId;
	}

	public static void SetTokenRequestPath(String tokenPath) {
		ServerConfig.setTokenPath(tokenPath);
	}

	public static void SetUAFRequestPath(String uafRequest)
	{
		ServerConfig.setUafRequestPath(uafRequest);
	}

	public static void SetUAFResponsePath(String uafResponse)
	{
		ServerConfig.setUafResponsePath(uafResponse);
	}
	
	public static void SetVerifyHostName(String hostname)
	{
		ServerConfig.setServerName(hostname);
	}

	/**
	 * 동작하지 않음
	 * 
	 * @param flag
	 */
	@Deprecated
	public static void SetVerifyServerCertChain(boolean flag)
	{

	}

	/**
	 * 동작하지 않음
	 */
	@Deprecated
	public static void SetVerifyServerCertChain(boolean flag, byte[] caCert)
	{

	}

	/**
	 * Turns file logging on or off without touching the log path. The two-argument overload also
	 * stores a path.
	 */
	public static void SetWriteableLog(boolean flag)
	{
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		OPLoggerManager.SetIsWritableLog(flag);
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
	}

	/**
	 * Static form of the device info upload. It calls RegistrationPush with an empty push id, so
	 * it also overwrites the stored context, handler and request code.
	 */
	public static void UpdateDeviceInfo(Context context, Handler handler, int requestCode, String topsUrl) {
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		RegistrationPush("", context, handler, requestCode, topsUrl);
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
	}

	/**
	 * svcTrNch 값을 생성하기 위해 사용하는 함수 <br>
	 * 파라미터로 입력된 값을 SHA-256 알고리즘을 통해 생성한 디지스트 정보를 Base64 URL Encoding 한 값을 생성해서 리턴합니다.
	 * 
	 * @throws OPException
	 */
	public static String makeSvcTrChallenge(String svcChallenge) throws OPException {

		// Hashes the UTF-8 bytes of the input into a 32-byte SHA-256 digest and Base64 URL-encodes
		// it, so equal inputs give equal outputs. Only UnsupportedEncodingException is caught, so
		// a null input ends in a NullPointerException from getBytes.
		String svcTrNch = "";
		try {
			byte[] sha256Data = OPSha256.digest(svcChallenge.getBytes("UTF-8"));

			svcTrNch = Base64Wrapper.encodeUrlSafeToString(sha256Data);

		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java runtime must support, so this branch only turns the
			// checked exception into an OPException.
			throw new OPException(e.getMessage());
		}
		return svcTrNch;
	}

	/**
	 * 삼성패스 등록을 위해 어플리케이션 id와 어플리케이션 인증서 해시값을 설정
	 */
	public static void setInfoSamsungPass(String appId, String appCertHash) {
		// Both values are stored through static setters of AdditionalSPassResponseContext. They
		// are not tied to any manager instance.
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(appId).toString());
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(appCertHash).toString());
		AdditionalSPassResponseContext.setAppId(appId);
		AdditionalSPassResponseContext.setAppCertHash(appCertHash);
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
	}

	/**
	 * The flag goes to OPDataManager.setCloseOnFinish.
	 */
	public static void setOneTouch(boolean flag)
	{
		OPDataManager.setCloseOnFinish(flag);
	}

	private static void setInternalInt(int mode) {
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));

		OPDataManager.setMode(mode);

	}

	private static void setCustomTheme(int value) {
		OPDataManager.setStage(value);

	}

	/**
	 * 로그 기록 여부와 로그 경로를 설정하기 위해 사용하는 함수
	 */
	public static void SetWriteableLog(boolean flag, String customPath)
	{
		// Sets the file logging flag and stores customPath through ServerConfig.setSessionToken.
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		OPLoggerManager.SetIsWritableLog(flag);
		ServerConfig.setSessionToken(customPath);
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
	}

	/**
	 * The verifyType argument goes into the userId slot of sendTokenRequest, with no service id
	 * and no optional Bundle, and the verifyType field is left unchanged. The result is 1200 when
	 * the request was posted and 6073 when another request is still outstanding.
	 */
	public int authentication(String verifyType, String credential, int messageId)
	{
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		return sendTokenRequest(verifyType, credential, "", null, messageId);
	}

	public int checkToken(String svcTranId)
	{
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(svcTranId).toString());
		int result;
		try
		{
			// A null or empty id gives 6028 without a database lookup. Otherwise checkTokenExists
			// decides: 6041 when a value is stored for the id, 6042 when none is. Any exception
			// from the lookup becomes 6039.
			if (svcTranId == null || svcTranId.length() <= 0)
			{
				OnePassLogger.e(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
				OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
				return 6028;
			}
			result = checkTokenExists(svcTranId);
		}
		catch (Exception exception)
		{
			OnePassLogger.e(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(exception.getMessage()).toString());
			result = 6039;
		}
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		return result;
	}

	public int deleteToken(String svcTranId, int messageId)
	{
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		// Clears the locally stored token first. It then posts a token request under a fresh
		// random numeric user id, with svcTranId placed in the optional Bundle. The local clear
		// has already happened when the posting step answers 6073 because another request is
		// outstanding.
		if (svcTranId != null && !svcTranId.isEmpty())
		{
			new AuthKeyManager(appContext).clearToken(svcTranId);
			String userId = new RandomStringGenerator().getNumericToken();
			OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(userId).toString());
			Bundle bundle = new Bundle();
			bundle.putString(AttestationCertificateChain.unmaskString(""), svcTranId);
			int result = sendTokenRequest(userId, "", AttestationCertificateChain.unmaskString(""), bundle, messageId);
			OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
			return result;
		}
		OnePassLogger.e(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		return 6028;
	}

	/**
	 * ASM 처리 현황을 전달받을 메시지 아이디를 설정. 0 이하이면 해제한다.
	 */
	public void setCheckASMProcessStatus(int messageType) {
		// A positive type registers the current responseHandler with that type under a new random
		// key, keeps the key in asmProcessToken, and makes the target the current callback. Zero
		// or a negative value only forgets the key; the entry already in the map stays.
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(messageType).toString());
		if (messageType > 0) {
			asmProcessToken = createCallbackKey(messageType, null);
		} else {
			asmProcessToken = null;
		}
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
	}

	/**
	 * Returns the target stored under the key and removes it when asked. With no map at all it
	 * returns currentCallback whatever the key is. A key missing from an existing map returns
	 * null.
	 */
	private static MessageTarget findCallback(String keyId, boolean remove) {
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		if (pendingCallbacks == null) {
			OnePassLogger.w(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
			OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
			return currentCallback;
		}
		MessageTarget target = (MessageTarget) pendingCallbacks.get(keyId);
		if (remove) {
			pendingCallbacks.remove(keyId);
		}
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		return target;
	}

	/**
	 * 요청별로 부여하는 고유한 아이디 값을 생성하기 위해 사용하는 함수 <br>
	 * See {@link #getTokenByteArray(String, int)} See
	 * {@link #saveToken(String, String, int)}
	 */
	public String getServiceTranId() {
		// Builds a new generator on each call and returns its numeric token. No comparison against
		// earlier ids is made here.
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		RandomStringGenerator generator = new RandomStringGenerator();
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		return generator.getNumericToken();
	}

	/**
	 * 저장된 토큰을 문자열 형식으로 조회 요청하기 위해 사용하는 함수<br>
	 * 조회된 데이터가 없는 경우는 '조회된 데이터 없음' 처리 코드를 반환한다.<br>
	 * See {@link #getTokenByteArray(String, int)} See
	 * {@link #saveTokenByteArray(String, byte[], int)}
	 */
	public int getToken(String svcTranId, int messageId) {
		// Uses kind 1, the kind saveToken stores with. getTokenByteArray uses kind 2, the kind
		// saveTokenByteArray stores with.
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		return removeTokenRecord(svcTranId, 1, messageId);
	}

	/**
	 * 저장된 토큰을 Byte Array 형식으로 조회 요청하기 위해 사용하는 함수<br>
	 * 조회된 데이터가 없는 경우는 '조회된 데이터 없음' 처리 코드를 반환한다.<br>
	 * See {@link #getToken(String, int)} See
	 * {@link #saveToken(String, String, int)}
	 */
	public int getTokenByteArray(String svcTranId, int messageId) {
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		return removeTokenRecord(svcTranId, 2, messageId);
	}

	public int getTransactionContent(String serviceTranID, int messageID)
	{
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(messageID).toString());
		int result;
		// A null or empty id, or a missing response handler, gives 6028. Otherwise the id is
		// posted through sendRequest with action 9, and requestPending becomes true even when
		// sendRequest answered 6073.
		if (serviceTranID == null || serviceTranID.isEmpty())
		{
			OnePassLogger.e(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
			result = 6028;
		}
		else
		{
			OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(serviceTranID).toString());
			if (responseHandler == null)
			{
				OnePassLogger.e(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
				OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
				return 6028;
			}
			result = sendRequest(serviceTranID, 9, messageID);
			requestPending = true;
		}
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		return result;
	}

	/**
	 * Reads the shared busy flag and logs its value on every call.
	 */
	private static boolean isSelfPermissionChecked() {
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(selfPermissionChecked).toString());
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		return selfPermissionChecked;
	}

	private static void setSelfPermissionChecked(boolean flag) {
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(flag).toString());
		selfPermissionChecked = flag;
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
	}

	/**
	 * The three-argument form stores an empty user id.
	 */
	public void setInitInfo(String topsUrl, String serverPath, String userAgent)
	{
		storeInitInfo(topsUrl, serverPath, userAgent, "");
	}

	public void setInitInfo(String topsUrl, String serverPath, String userAgent, String userID)
	{
		storeInitInfo(topsUrl, serverPath, userAgent, userID);
	}

	/**
	 * Overwrites the URL, server path, agent and user id, and resets uid, so a uid set earlier
	 * with setUID is lost. The server path and agent are also copied into OPDataManager through
	 * setTicket and setName.
	 */
	private void storeInitInfo(String topsUrl, String serverPath, String userAgent, String userID) {
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(topsUrl).toString());
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(serverPath).toString());
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(userAgent).toString());
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(userID).toString());
		this.topsUrl = topsUrl;
		this.serverPath = serverPath;
		this.userAgent = userAgent;
		this.userID = userID;
		this.uid = "";
		OPDataManager.setTicket(serverPath);
		OPDataManager.setName(this.userAgent);
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
	}

	/**
	 * 등록 요청을 위해 사용하는 함수<br>
	 * See {@link #deregistration(String, String, int)} See {@link #checkToken(String)}
	 */
	public int registration(String verifyType, String credential, int messageId)
	{
		// Builds exactly the same request as authentication: verifyType in the userId slot, the
		// credential, no service id and no optional Bundle.
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		return sendTokenRequest(verifyType, credential, "", null ,messageId);
	}

	/**
	 * 등록 해지 요청을 위해 사용하는 함수<br>
	 * See {@link #registration(String, String, int)} See {@link #checkToken(String)}
	 */
	public int deregistration(String verifyType, String credential, int messageId)
	{
		// Builds exactly the same request as authentication and registration, so the two calls
		// differ only in the arguments the caller passes.
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		return sendTokenRequest(verifyType, credential, "", null, messageId);
	}

	/**
	 * 서비스 트랜잭션 아이디로 처리 요청을 하기 위해 사용하는 함수 <br>
	 * See {@link #registration(String, String, int)} See
	 * {@link #deregistration(String, String, int)} See {@link #checkToken(String)}
	 */
	public int request(String svcTranId, int messageId) {
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		int result;
		// A null or empty id, or a missing response handler, gives 6028 and nothing is posted.
		// Otherwise the id goes to sendRequest with action -1, the same action requestByQR and
		// requestByPush use.
		if (svcTranId == null || svcTranId.isEmpty()) {
			OnePassLogger.e(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
			result = 6028;
		} else {
			if (responseHandler == null) {
				OnePassLogger.e(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
				OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
				return 6028;
			}
			result = sendRequest(svcTranId, -1, messageId);
		}
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		return result;
	}

	/**
	 * QR코드의 정보를 파싱하여 처리 요청을 하기 위해 사용하는 함수 <br>
	 * 파싱에 실패한 경우 해당 오류 코드를 반환한다.
	 */
	public int requestByQR(String qrData, int messageId)
	{
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(messageId).toString());
		int result;
		if (qrData == null || qrData.isEmpty())
		{
			OnePassLogger.e(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
			result = 6028;
		}
		else
		{
			OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(qrData).toString());
			if (responseHandler == null)
			{
				OnePassLogger.e(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
				OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
				return 6028;
			}
			try
			{
				// The parsed value replaces topsUrl on this instance and the parsed label is
				// posted as the transaction id. When parsing throws, topsUrl keeps its old value
				// and the exception's own code is returned.
				AuthInfo2 helper = ResponseParser.parseTokenResult(qrData);
				topsUrl = helper.value;
				result = sendRequest(helper.label, -1, messageId);
			}
			catch (OPException opexception)
			{
				OnePassLogger.e(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(opexception.getMessage()).toString());
				result = opexception.getCode();
			}
		}
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		return result;
	}

	/**
	 * 푸시 메시지로 전달된 처리 요청을 하기 위해 사용하는 함수
	 */
	public int requestByPush(Bundle bundle, int messageId) {
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		int result;
		// A null bundle or a missing response handler gives 6028. Unlike request, the
		// missing-handler case falls through to the final log instead of returning early, with the
		// same result.
		if (bundle == null) {
			OnePassLogger.e(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
			result = 6028;
		} else {
			if (responseHandler == null) {
				OnePassLogger.e(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
				result = 6028;
			} else {
				// Reads the transaction id and the tops URL from the push Bundle. Bundle.getString
				// yields null for a missing key, and that null then replaces topsUrl.
				String serTranId = bundle.getString("");
				topsUrl = bundle.getString(AttestationCertificateChain.unmaskString(""));
				result = sendRequest(serTranId, -1, messageId);
			}
		}
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		return result;
	}

	/**
	 * 문자열 토큰 정보를 저장하기 위해 사용하는 함수 <br>
	 * 인코딩된 데이터의 길이가 239Byte를 초과하는 경우는 오류를 반환한다.<br>
	 * See {@link #getTokenByteArray(String, int)} See
	 * {@link #saveTokenByteArray(String, byte[], int)}
	 */
	public int saveToken(String accountId, String securityToken, int messageId)
	{
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		// A null or empty account id gives 6028. An already stored token for the id is only
		// logged, not refused; saveTokenBytes makes the same check again.
		if (accountId != null && accountId.length() > 0)
		{
			if (checkTokenExists(accountId) == 6041)
			{
				OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
			}
			byte[] tokenBytes;
			try
			{
				// The string is encoded with AuthKeyManager.CHARSET_NAME before the 239-byte limit
				// applies, so the limit counts encoded bytes, not characters. For example, 100
				// characters that encode to 300 bytes are refused with 6049. A null token throws
				// inside this try and ends as 6039.
				tokenBytes = securityToken.getBytes(AuthKeyManager.CHARSET_NAME);
			}
			catch (Exception exception)
			{
				OnePassLogger.e(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(exception.getMessage()).toString());
				OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
				return 6039;
			}
			OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
			return saveTokenBytes(accountId, tokenBytes, 1, messageId);
		}
		else
		{
			OnePassLogger.e(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
			OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
			return 6028;
		}
	}

	/**
	 * Byte Array 토큰 정보를 저장하기 위해 사용하는 함수 <br>
	 * 데이터의 길이가 239Byte를 초과하는 경우는 오류를 반환한다.<br>
	 * 
	 * @see #getTokenByteArray(String, int)
	 * @see #saveToken(String, String, int)
	 */
	public int saveTokenByteArray(String accountId, byte[] securityToken, int messageId)
	{
		// Follows the same path as saveToken, but with kind 2 and no charset step. A null or empty
		// account id gives 6028 from saveTokenBytes.
		return saveTokenBytes(accountId, securityToken, 2, messageId);
	}

	/**
	 * Customizing 된 ASM 화면 UI의 항목 리스트를 채우기 위한 헬퍼를 설정하는 함수
	 */
	public void setASMListUIHelper(IOnePassAsmListUIHelper listUIHelper) {

		// The helper is kept in OPDataManager, and releaseResources sets it back to null.
		OPDataManager.setListHelper(listUIHelper);

	}

	public void setProgressResID(int resId)
	{
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(resId).toString());
		progressResId = resId;
	}

	public void setUID(String uid)
	{
		this.uid = uid;
	}

	/**
	 * 전송서버 접속 URL을 설정하기 위해 사용하는 함수 <br>
	 * See {@link #registration(String, String, int)} See
	 * {@link #setUserID(String)} See {@link #setVerifyType(String)}
	 */
	public void setTopsUrl(String url)
	{
		// requestByQR and requestByPush also overwrite this value from their input.
		topsUrl = url;
	}

	/**
	 * 사용자 아이디를 설정하기 위해 사용하는 함수 <br>
	 * See {@link #registration(String, String, int)} See
	 * {@link #setTopsUrl(String)} See {@link #setVerifyType(String)}
	 */
	public void setUserID(String userId)
	{
		// setInitInfo also overwrites this value.
		userID = userId;
	}

	/**
	 * 인증 방식을 설정하기 위해 사용하는 함수 <br>
	 * See {@link #setTopsUrl(String)} See
	 * {@link #setUserID(String)}
	 */
	public void setVerifyType(String type)
	{
		// Only stores the field. authentication, registration and deregistration each take their
		// own verifyType argument instead of reading it.
		verifyType = type;
	}

	/**
	 * 인증 성공 처리 후 콜백으로 평문 데이터 반환을 위해 평문 데이터 설정
	 * 
	 * See {@link #setPlainDataVisible(boolean, String)}
	 */
	public void setPlainDataToCompare(byte[] data)
	{
		// Wraps the array as the single element, so both overloads leave a two-dimensional array.
		// The inner array is stored as given, not copied here.
		plainDataToCompare = new byte[1][];
		plainDataToCompare[0] = data;
	}

	/**
	 * 인증 성공 처리 후 콜백으로 평문 데이터 반환을 위해 평문 데이터 설정 (복수 항목 전달)
	 * 
	 * See {@link #setPlainDataVisible(boolean, String)}
	 */
	public void setPlainDataToCompare(byte[][] data)
	{
		// Stored as given, so passing null drops any earlier data.
		plainDataToCompare = data;
	}

	/**
	 * 인증 성공 처리 후 콜백으로 평문 데이터 반환에 대한 설정
	 * 
	 * See {@link #setPlainDataToCompare(byte[])}
	 * 
	 * @param flag
	 * @param encoding
	 */
	public void setPlainDataVisible(boolean flag, String encoding)
	{
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(flag).toString());
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(encoding).toString());
		plainDataVisible = flag;
		plainDataEncoding = encoding;
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
	}

	/**
	 * 푸시 아이디를 포함한 단말 정보를 서버에 전송
	 * 
	 * @param appid
	 * @param messageID
	 */
	public void registrationPush(String appid, int messageID)
	{
		// Instance form of the push upload. It records messageID as the static pushRequestCode,
		// sends device info with the push id to ServerConfig.getDeviceBizUrl(), and hands the
		// reply to pushResponseHandler. It uses the constructor's context and a ready-made URL
		// rather than a caller-supplied base. No request is sent when the JSON body is null or
		// empty.
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0,AttestationCertificateChain.unmaskString("")).append(appid).toString());
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0,AttestationCertificateChain.unmaskString("")).append(messageID).toString());
		pushRequestCode = messageID;
		DeviceInfoUpdateContext context = new DeviceInfoUpdateContext();
		context.init(appContext);
		context.setPushId(appid);
		String body = context.toJSON();
		if (body != null && !body.isEmpty())
			RaonHttpRequest.response(appContext, ServerConfig.getDeviceBizUrl(), AttestationCertificateChain.unmaskString(""), body, pushResponseHandler);
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
	}

	/**
	 * Posts a transaction request and reports only whether it was posted. It returns 6073 while
	 * another request holds the busy flag. Otherwise it sets the flag, posts a Bundle with the id,
	 * the action code and the caller's message id under authMessageWhat, and returns 1200. The
	 * actions used in this class are -1, 7 and 9.
	 */
	private int sendRequest(String serviceTransactionID, int opAction, int messageID) {
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		// Timing starts before the busy check, so it also starts for a call that is then refused.
		RaonUtil.checkTimeStart(AttestationCertificateChain.unmaskString(""));
		RaonUtil.checkTimeStart(AttestationCertificateChain.unmaskString(""));
		int result;
		if (isSelfPermissionChecked()) {
			OnePassLogger.e(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
			OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
			return 6073;
		} else {
			// The flag is set before the message is posted. Any later call on any instance
			// therefore gets 6073 until ResponseToApp, a constructor or a release clears it.
			setSelfPermissionChecked(true);
			Bundle bundle = new Bundle();
			bundle.putString(AttestationCertificateChain.unmaskString(""), serviceTransactionID);
			bundle.putInt(AttestationCertificateChain.unmaskString(""), opAction);
			bundle.putInt(whatKey, messageID);

			Message message = messageHandler.obtainMessage();
			message.what = authMessageWhat;
			message.setData(bundle);
			messageHandler.sendMessage(message);
			result = 1200;
		}
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		return result;
	}

	/**
	 * Token-side counterpart of sendRequest, with the same busy-flag rule and 6073 refusal. Its
	 * Bundle holds a user id, a credential, a service id and an optional nested Bundle, posted
	 * under registerMessageWhat. authentication, registration, deregistration, deleteToken and the
	 * token save and lookup paths all end here.
	 */
	private int sendTokenRequest(String userId, String credential, String svcId, Bundle optionalParam, int messageId) {
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(userId).toString());
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(credential).toString());
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(svcId).toString());
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(optionalParam).toString());
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(messageId).toString());
		int result;
		if (isSelfPermissionChecked()) {
			OnePassLogger.e(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
			OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
			return 6073;
		} else {
			setSelfPermissionChecked(true);
			Bundle bundle = new Bundle();
			bundle.putString(AttestationCertificateChain.unmaskString(""), userId);
			bundle.putString(AttestationCertificateChain.unmaskString(""), credential);
			bundle.putString(AttestationCertificateChain.unmaskString(""), svcId);
			// optionalParam may be null. In this class only deleteToken passes a real Bundle.
			bundle.putBundle(AttestationCertificateChain.unmaskString(""), optionalParam);
			bundle.putInt(whatKey, messageId);
			Message message = messageHandler.obtainMessage();
			message.what = registerMessageWhat;
			message.setData(bundle);
			messageHandler.sendMessage(message);
			result = 1200;
		}
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		return result;
	}

	@Override
	public void onStopBackground(boolean removeData) {
		// Removes the lifecycle observer first. Then, unless a custom view is enabled, it fails
		// the controller with a cancel when one is present.
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		if (lifeCycle != null) {
			lifeCycle.removeObserver();
		}
		if(!customViewEnabled){
			if (asmManager != null) {
				asmManager.failWithCancel();
			}
		}
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
	}

	// 응답 핸들러와 메시지 아이디를 키에 등록하고 그 키를 반환한다
	String createCallbackKey(int messageId, String keyId) {
		// Creates the shared map on first use and makes up a random numeric key when none is
		// given; a given key that already exists has its target replaced. The target captures the
		// responseHandler of this moment, so setting a new handler later does not change it. The
		// target also becomes currentCallback.
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(messageId).toString());
		if (pendingCallbacks == null) {
			pendingCallbacks = new HashMap<String, Object>();
		}
		if (keyId == null || keyId.isEmpty()) {
			RandomStringGenerator generator = new RandomStringGenerator();
			keyId = generator.getNumericToken();
		}
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(keyId).toString());
		MessageTarget target = new MessageTarget(responseHandler, messageId);
		pendingCallbacks.put(keyId, target);
		currentCallback = target;
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		return keyId;
	}

	/**
	 * A null or empty id gives 6028, and an id with no stored value gives 6042. Otherwise the id
	 * and kind (1 for string, 2 for bytes) are handed to AuthKeyManager.setAccount and a token
	 * request is posted under a fresh random numeric user id.
	 */
	private int removeTokenRecord(String svcTranId, int retypetoken, int messageId) {
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(svcTranId).toString());
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(retypetoken).toString());
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(messageId).toString());
		int result;
		if (svcTranId == null || svcTranId.length() <= 0) {
			OnePassLogger.e(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
			result = 6028;
		} else {
			if (checkTokenExists(svcTranId) == 6042) {
				OnePassLogger.e(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
				result = 6042;
			} else {
				RandomStringGenerator generator = new RandomStringGenerator();
				String userId = generator.getNumericToken();
				OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(userId).toString());
				String credential = "";
				// The id and kind go through a static setter rather than the posted Bundle, which
				// carries neither of them.
				AuthKeyManager.setAccount(svcTranId, retypetoken);
				result = sendTokenRequest(userId, credential, AttestationCertificateChain.unmaskString(""), null, messageId);
			}
		}
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		return result;
	}

	/**
	 * Asks the token database for the stored value of the id. A null or empty value maps to 6042
	 * and anything else to 6041, the two codes the callers compare against.
	 */
	private int checkTokenExists(String svcTranId) {
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(svcTranId).toString());
		TokenDbHelper tokenDb = new TokenDbHelper(appContext);

		String value = tokenDb.queryValue(svcTranId);
		int result;
		if (value == null || value.isEmpty() || value.length() <= 0)
			result = 6042;
		else
			result = 6041;
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		return result;
	}

	/**
	 * The steps run in a fixed order: argument check (6028), existence log, size check, local
	 * save, then posting. A payload over MAX_DATA_SIZE returns 6049 before anything is written;
	 * 240 bytes fail while 239 pass. A failed save returns the OPException code and posts nothing.
	 * Only a successful save sets the account and posts a token request, whose 1200 or 6073 is
	 * returned.
	 */
	private int saveTokenBytes(String keyId, byte[] payload, int byteKind, int messageId) {
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		if (keyId == null || keyId.length() <= 0) {
			OnePassLogger.e(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
			OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
			return 6028;
		}
		if (checkTokenExists(keyId) == 6041) {
			OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		}
		if (payload.length > MAX_DATA_SIZE) {
			OnePassLogger.e(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
			OnePassLogger.e(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(payload.length).toString());
			OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
			return 6049;
		}
		AuthKeyManager keyManager = new AuthKeyManager(appContext);
		int result = 1200;

		try {
			keyManager.saveKeyMaterial(keyId, payload);
		} catch (OPException e) {
			OnePassLogger.e(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(e.getMessage()).toString());
			result = e.getCode();
		}
		if (result != 1200) {
			OnePassLogger.e(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(result).toString());
			OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
			return result;
		} else {
			String userId = "";
			RandomStringGenerator randomStringGenerator = new RandomStringGenerator();
			userId =  randomStringGenerator.getNumericToken();
			OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(userId).toString());
			String credential = "";
			String svcId = "";
			Bundle optionalParam = null;
			AuthKeyManager.setAccount(keyId, byteKind);
			result = sendTokenRequest(userId, credential, svcId, optionalParam ,messageId);
			OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
			return result;
		}
	}

	/**
	 * Sets the handler that the request methods require and that later createCallbackKey calls
	 * capture. Targets created earlier keep the old handler.
	 */
	public void setResponseHandler(Handler handler) {
		responseHandler = handler;
	}


	/**
	 * Frees the busy flag, drops the context and handler, and releases and drops the controller.
	 * It also clears shared OPDataManager state, the device info cache and RaonUtil, then nulls
	 * the callback map whatever its size. After that, findCallback falls back to currentCallback.
	 * Because the map and the flag are static, releasing one instance affects every other.
	 */
	private void releaseResources() {
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		setSelfPermissionChecked(false);
		appContext = null;
		responseHandler = null;
		if (asmManager != null) {
			asmManager.releaseResources();
			asmManager = null;
		}
		OPDataManager.setValues(null);
		OPDataManager.setConfig(null);
		OPDataManager.setListHelper(null);
		
		DeviceInfo2.clearCache();
		
		RaonUtil.Release();
		// clear runs only when the map is already empty; the map reference is set to null in
		// either case.
		if(pendingCallbacks != null) {
			if (pendingCallbacks.size() <= 0) {
				pendingCallbacks.clear();
			}
			pendingCallbacks = null;
		}

		uid = "";
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
	}

	/**
	 * Public entry to releaseResources. Afterwards the request methods that check the handler
	 * return 6028 until setResponseHandler is called again.
	 */
	public void release() {
		OnePassLogger.d(TAG, "release", AttestationCertificateChain.unmaskString(""));
		releaseResources();
		OnePassLogger.d(TAG, "release", AttestationCertificateChain.unmaskString(""));
	}

	/**
	 * Read by onStopBackground to decide whether the controller is cancelled.
	 */
	public void enableCustomView(boolean flag){
		customViewEnabled = flag;
	}

	/**
	 * Makes the same checks as getTransactionContent but posts action 7. requestPending becomes
	 * true even when sendRequest answered 6073.
	 */
	public int getPlainData(String serviceTranId, int messageId) {
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		int result;
		if (serviceTranId == null || serviceTranId.isEmpty()) {
			OnePassLogger.e(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
			result = 6028;
		}
		else {

			if (responseHandler == null) {
				OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
				OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
				return 6028;
			}
			result = sendRequest(serviceTranId, 7, messageId);
			requestPending = true;
		}
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		return result;
	}

	/**
	 * Rejects a null or empty list, or a negative messageId, with 6028; 0 is accepted. No response
	 * handler is needed, but the busy flag still applies: it returns 6073 while another request is
	 * outstanding. Otherwise it posts the list and messageId under supportedMessageWhat and
	 * returns 1200.
	 */
	public int isSupportedDevice(String[] aaidList, int messageId) {
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		int result;
		if (aaidList == null || aaidList.length <= 0 || messageId < 0) {
			OnePassLogger.e(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
			result = 6028;
		} else {
			if (isSelfPermissionChecked()) {
				OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
				return 6073;
			}
			setSelfPermissionChecked(true);
			Bundle bundle = new Bundle();
			bundle.putStringArray(AttestationCertificateChain.unmaskString(""), aaidList);
			bundle.putInt(whatKey, messageId);

			Message message = messageHandler.obtainMessage();
			message.what = supportedMessageWhat;
			message.setData(bundle);
			messageHandler.sendMessage(message);
			result = 1200;
		}
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		return result;
	}

	/**
	 * Instance form of the device info upload. It calls registrationPush with an empty push id,
	 * which also records messageId as pushRequestCode.
	 */
	public void updateDeviceInfo(int messageId) {
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
		OnePassLogger.i(TAG, AttestationCertificateChain.unmaskString(""), (new StringBuilder()).insert(0, AttestationCertificateChain.unmaskString("")).append(messageId).toString());
		registrationPush("", messageId);
		OnePassLogger.d(TAG, AttestationCertificateChain.unmaskString(""), AttestationCertificateChain.unmaskString(""));
	}

}
