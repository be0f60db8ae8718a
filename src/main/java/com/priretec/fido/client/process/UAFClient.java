/*
 * Runs one UAF request at a time through a single shared instance. startUAF resets the shared ASM
 * and processor state and stores the caller's context and intent. It then either forwards the
 * intent to an activity, when a stored value fails RaonUtil.IsRaonAuthenticator, or passes it to
 * UAFProcessor through dispatchIntent. Per-ASM results come back through handlerUAFClient, and
 * activity results come back through resultReceiver. Every outcome ends in sendResult, which posts
 * to the handler given to setResponseHandler and then releases the session, so setResponseHandler
 * must be called before a result can be delivered.
 */
package com.priretec.fido.client.process;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;

import com.priretec.fido.client.asm.process.ASMManager;
import com.priretec.fido.uaf.application.Authenticator;
import com.priretec.fido.uaf.application.DiscoveryData;
import com.priretec.fido.uaf.application.UAFMessage;
import com.priretec.fido.uaf.auth.crypto.SignatureVerifier;
import com.priretec.fido.uaf.exception.UAFException;
import com.priretec.fido.uaf.metadata.MetadataStatement;
import com.priretec.fido.uaf.metadata.MetadataTOCJwt;
import com.priretec.fido.uaf.metadata.VerificationMethodDescriptor;
import com.priretec.fido.uaf.processor.RegReq;
import com.priretec.fido.uaf.protocol.AuthenticationRequest;
import com.priretec.fido.uaf.protocol.AuthenticatorInfo;
import com.priretec.fido.uaf.protocol.DeregistrationRequest;
import com.priretec.fido.uaf.protocol.RegistrationRequest;
import com.dalleria.common.OPHandler;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.common.RaonUtil;
import com.dalleria.touchen.onepass.sdk.datastore.OPDataManager;
import com.dalleria.touchen.onepass.sdk.tokenmanager.AesCrypter;

public class UAFClient {

    private static final String CLASS_NAME = "UAFClient";
    /**
     * Created lazily by getInstance and set back to null by releaseResources, so the first
     * getInstance after a delivered result builds a fresh object whose handler and request code
     * are unset.
     */
    private static UAFClient mUAFClient;

    /**
     * Receives the final result Message. While it is null, sendResult drops the result and leaves
     * the session in place.
     */
    private Handler mHandlerMainResponse = null;

    /**
     * Copied into Message.what of every result sent by sendResult. releaseResources resets it to
     * -1.
     */
    private int mRequestCode;

    private Context mContext = null;

    /**
     * Static, so it outlives the instance. startUAF sets it and only resetClientState clears it;
     * releaseResources leaves it true after a request finishes.
     */
    private static boolean clientstate = false; // 클라이언트 미사용시 사용하지않아서 isClientState = false
    private static boolean isKFTC = false;
    /**
     * The UAFIntentType extra of the current request, copied into most error bundles so the caller
     * can tell which kind of request failed. It stays null when the request intent has no extras.
     */
    private String uafType;

    /**
     * Indexed by ASM index. getAaidFromRequestCode reads it to report which authenticator a failed
     * ASM result belongs to.
     */
    private AuthenticatorInfo[] arrSendAAID = null;

    /**
     * Kept so that handlerStandardUAFClient can dispatch the same request later.
     */
    private Intent mIntent = null;
    /** 핸들러 **/
    OPHandler handlerUAFClient = new OPHandler() {
        // Handles one ASM result. msg.what carries the request code that identifies the ASM and
        // operation, and the bundle's resultCode chooses between processing the result and
        // counting a failure.
        @Override
        public void handleMessage(Message msg) {
            OnePassLogger.d(CLASS_NAME, AesCrypter.unscramble(""), RegReq.unscramble(""));

            RaonUtil.checkTimeEnd(AesCrypter.unscramble(""));

            Bundle bundle = msg.getData();
            // getInt returns 0 when the key is missing, and Activity.RESULT_OK is -1, so a bundle
            // without resultCode takes the failure branch.
            int resultCode = bundle.getInt("resultCode");

            int reqCode = msg.what;
            OnePassLogger.i(CLASS_NAME, RegReq.unscramble(""), AesCrypter.unscramble("") + resultCode);
            // 결과 Intent를 처리한다.
            if(resultCode == Activity.RESULT_OK) {
                try {
                    Intent intent = new Intent();
                    intent.putExtras(msg.getData());
                    // processResult receives a fresh Intent holding the same extras, so the extras
                    // are handed over as an Intent rather than as a raw bundle.
                    UAFProcessor.processResult(mContext, reqCode, resultCode, intent);
                } catch (UAFException e) {
                    OnePassLogger.e(CLASS_NAME, RegReq.unscramble(""), AesCrypter.unscramble("") + e.getMessage());
                    ASMManager.resetAll();
                    UAFProcessor.reset();
                    Intent intent = new Intent();
                    intent.putExtra("UAFIntentType", uafType);
                    // The exception's own code is kept unless it is 255. In that case a value from
                    // the ASM bundle may replace it.
                    int errorCode = resolveResultCode(bundle,e.getErrorCode());
                    intent.putExtra("errorCode", (short) errorCode);
                    String message = resolveResultMessage(bundle,e.getErrorMessage());
                    intent.putExtra("message",message);
                    // The AAID is taken from the ASM index encoded in reqCode, and it is an empty
                    // string when no match exists.
                    intent.putExtra(RegReq.unscramble(""), getAaidFromRequestCode(reqCode));
                    if(e.getAdditionalInfo() != null && !e.getAdditionalInfo().isEmpty())
                        intent.putExtra(AesCrypter.unscramble(""), e.getAdditionalInfo());
                    sendResult(intent.getExtras(), Activity.RESULT_CANCELED);
                } catch (Exception e) {
                    OnePassLogger.e(CLASS_NAME, RegReq.unscramble(""), AesCrypter.unscramble("") + e.getMessage());
                    ASMManager.resetAll();
                    UAFProcessor.reset();
                    Intent intent = new Intent();
                    intent.putExtra("UAFIntentType", uafType);
                    intent.putExtra("errorCode", (short) 255);
                    intent.putExtra("message", e.getMessage());
                    sendResult(intent.getExtras(), Activity.RESULT_CANCELED);
                }
            } else {
                OnePassLogger.i(CLASS_NAME, RegReq.unscramble(""), AesCrypter.unscramble(""));
                // When several ASMs are still running, a failure only lowers the count. For
                // example, with 3 ASMs, the first two failures take the count from 3 to 2 to 1,
                // and only the third failure reports an error and resets everything.
                if(ASMManager.availableASMCount != 1) {
                    ASMManager.availableASMCount--;
                } else {
                    // ASM에서 발생한 오류
                    ASMManager.resetAll();
                    UAFProcessor.reset();
                    Intent intent = new Intent();
                    intent.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");
                    final short errorCode = bundle.getShort("errorCode");
                    // getShort returns 0 for a missing key, and a 0 is replaced by 6046 so this
                    // path never reports 0. The intent type here is the fixed
                    // UAF_OPERATION_RESULT, not uafType.
                    intent.putExtra("errorCode", (errorCode==0)? (short)6046 : errorCode);
                    sendResult(intent.getExtras(), Activity.RESULT_CANCELED);
                }
            }
            OnePassLogger.d(CLASS_NAME, RegReq.unscramble(""), AesCrypter.unscramble(""));
        }
    };

    /**
     * Posting any message to this handler re-runs dispatchIntent with the context and intent
     * stored by startUAF, so startUAF must have run first.
     */
    public Handler getStandardHandler() {
        return this.handlerStandardUAFClient;
    }

    OPHandler handlerStandardUAFClient = new OPHandler() {
        @Override
        public void handleMessage(Message msg) {
            // The message content is ignored and only triggers the dispatch.
            super.handleMessage(msg);

            String methodName = Authenticator.unscramble("");

            OnePassLogger.d(CLASS_NAME, methodName, MetadataTOCJwt.unscramble(""));

            try {
                dispatchIntent(mContext, mIntent);

            } catch (Exception e) {
                OnePassLogger.e(CLASS_NAME, methodName, MetadataTOCJwt.unscramble("") + e.getMessage());
                ASMManager.resetAll();
                UAFProcessor.reset();
                Intent clientError = new Intent();
                clientError.putExtra("UAFIntentType", uafType);
                clientError.putExtra("errorCode", (short) 255);
                // This bundle has no message extra, unlike the error bundles built in
                // dispatchIntent.
                sendResult(clientError.getExtras(), Activity.RESULT_CANCELED);

            }
            OnePassLogger.d(CLASS_NAME, methodName, MetadataTOCJwt.unscramble(""));
        }


    };

    /**
     * Called only after a result has been handed to the response handler. It clears per-request
     * data, the handler, the request code, the context and the shared instance reference. It does
     * not clear mIntent or clientstate.
     */
    private void releaseResources() {
        OnePassLogger.d(CLASS_NAME, "release", DiscoveryData.unscramble(""));
        clearSession();

        mHandlerMainResponse = null;
        mRequestCode = -1;
        mContext = null;
        // Any caller still holding the old reference keeps a detached object whose handler is
        // null, while getInstance hands out a new one.
        mUAFClient = null;

        // Clears the values that startUAF checks, so the next request does not inherit them.
        OPDataManager.setValues((String[])null);
        OnePassLogger.d(CLASS_NAME, "release", VerificationMethodDescriptor.unscramble(""));
    }

    /**
     * Clears only per-request data and keeps the handler and request code, which lets startUAF
     * call it without undoing an earlier setResponseHandler.
     */
    private void clearSession() {
        String methodName = DiscoveryData.unscramble("");
        OnePassLogger.d(CLASS_NAME, methodName, VerificationMethodDescriptor.unscramble(""));
        uafType = null;
        arrSendAAID = null;
        OnePassLogger.d(CLASS_NAME, methodName, VerificationMethodDescriptor.unscramble(""));
    }

    public static UAFClient getInstance() {
        String methodName = VerificationMethodDescriptor.unscramble("");
        OnePassLogger.d(CLASS_NAME, methodName, DiscoveryData.unscramble(""));

        // Returns the same object until releaseResources clears the field.
        if (mUAFClient == null)
            mUAFClient = new UAFClient();

        OnePassLogger.d(CLASS_NAME, methodName, DiscoveryData.unscramble(""));

        return mUAFClient;
    }

    /**
     * clientStatus return
     *
     * @return boolean
     */
    public static boolean isClientState() {
        OnePassLogger.i(CLASS_NAME, VerificationMethodDescriptor.unscramble(""),
                DiscoveryData.unscramble("") + clientstate);
        return clientstate;
    }

    public static void setClientState() {
        String methodName = DiscoveryData.unscramble("");
        OnePassLogger.d(CLASS_NAME, methodName, VerificationMethodDescriptor.unscramble(""));
        // Only startUAF calls this in this class.
        clientstate = true;
        OnePassLogger.d(CLASS_NAME, methodName, VerificationMethodDescriptor.unscramble(""));

    }

    public static void resetClientState() {
        String methodName = VerificationMethodDescriptor.unscramble("");
        OnePassLogger.d(CLASS_NAME, methodName, DiscoveryData.unscramble(""));
        clientstate = false;

        OnePassLogger.d(CLASS_NAME, methodName, DiscoveryData.unscramble(""));
    }

    /**
     * API 콜을 처리해주는 메소드
     */
    public void startUAF(Context context, Intent intent) {

        // Starts a request. The reset steps must come before the context and intent are stored, so
        // that no ASM or processor state from an earlier run leaks into this one.
        String methodName = VerificationMethodDescriptor.unscramble("");
        OnePassLogger.d(CLASS_NAME, methodName, DiscoveryData.unscramble(""));

        setClientState();

        // A previous failure may have left ASM or processor state behind, so both are reset
        // unconditionally.
        ASMManager.resetAll();
        UAFProcessor.reset();

        clearSession();

        this.mIntent = intent;
        this.mContext = context;

        // uafType is captured before any step that can fail, so every error bundle below can carry
        // it.
        if (mIntent != null && mIntent.getExtras() != null) {
            uafType = mIntent.getExtras().getString("UAFIntentType");
        }

        try {
            // 각 ASM 정보를 초기화한다.
            ASMManager.initialize(context);

            // Each stored value is checked in order. The first value that IsRaonAuthenticator
            // rejects sends the whole intent to an activity. dispatchIntent runs only when no data
            // is ready or every value passes.
            if (OPDataManager.isReady()) {
                String[] values = OPDataManager.getValues();
                for (String value : values) {
                    // 라온 인증기가 아닌 값이 있으면 intent를 액티비티로 넘긴다.
                    if (!RaonUtil.IsRaonAuthenticator(value)) {
                        OnePassLogger.i(CLASS_NAME, methodName, DiscoveryData.unscramble(""));
                        // set result reciver
                        intent.putExtra(VerificationMethodDescriptor.unscramble(""), RaonUtil.GetReceiverForSending(resultReceiver));

                        // Starting an activity from a non-Activity context without
                        // FLAG_ACTIVITY_NEW_TASK makes Android throw. The failure would then end
                        // up in the generic 255 branch.
                        if (!(context instanceof Activity))
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        context.startActivity(intent);

                        // 애니메이션 없음.
                        if (mContext instanceof Activity) {
                            Activity activity = (Activity) mContext;
                            // Passing 0 for both resources suppresses the transition animation.
                            // mContext is the same object as context at this point.
                            activity.overridePendingTransition(0, 0);
                        }
                        OnePassLogger.d(CLASS_NAME, DiscoveryData.unscramble(""), VerificationMethodDescriptor.unscramble(""));
                        // Returning here skips dispatchIntent, and the result arrives later
                        // through resultReceiver.
                        return;
                    }
                }
            }
            // dispatchIntent handles its own exceptions, so the catches below mainly see failures
            // from ASMManager.initialize and the forwarding step.
            dispatchIntent(context, intent);
        } catch (UAFException e) {
            OnePassLogger.e(CLASS_NAME, DiscoveryData.unscramble(""), VerificationMethodDescriptor.unscramble("") + e.getMessage());

            // 어떤 루틴을 탔어도 에러가 난 시점에는 프로세스가 종료되었다고 판단.
            ASMManager.resetAll();
            UAFProcessor.reset();
            Intent intentorg = new Intent();
            intentorg.putExtra("UAFIntentType", uafType);
            // Unlike dispatchIntent, this path sends no message extra, only the type and the code.
            intentorg.putExtra("errorCode", (short) e.getErrorCode());
            sendResult(intentorg.getExtras(), Activity.RESULT_CANCELED);
        } catch (Exception e) {
            OnePassLogger.e(CLASS_NAME, DiscoveryData.unscramble(""), VerificationMethodDescriptor.unscramble("") + e.getMessage());

            // 어떤 루틴을 탔어도 에러가 난 시점에는 프로세스가 종료되었다고 판단.
            ASMManager.resetAll();
            UAFProcessor.reset();
            Intent intentorg = new Intent();
            intentorg.putExtra("UAFIntentType", uafType);
            intentorg.putExtra("errorCode", (short) 255);
            sendResult(intentorg.getExtras(), Activity.RESULT_CANCELED);
        }
        OnePassLogger.d(CLASS_NAME, DiscoveryData.unscramble(""), VerificationMethodDescriptor.unscramble(""));
    }

    public static void showAlert(Context context, String message) {
        String methodName = VerificationMethodDescriptor.unscramble("");
        OnePassLogger.d(CLASS_NAME, methodName, DiscoveryData.unscramble(""));
        OnePassLogger.i(CLASS_NAME, methodName, DiscoveryData.unscramble(""));
        // The positive button has no listener, so tapping it only dismisses the dialog.
        // setCancelable(true) also lets the back key dismiss it.
        AlertDialog.Builder genBuilder = new AlertDialog.Builder(context);
        genBuilder.setMessage(message);
        genBuilder.setCancelable(true);
        genBuilder.setPositiveButton(VerificationMethodDescriptor.unscramble(""), null);
        genBuilder.create().show();
        OnePassLogger.d(CLASS_NAME, DiscoveryData.unscramble(""), VerificationMethodDescriptor.unscramble(""));
    }

    public void setResponseHandler(Handler handler, int requestCode) {
        String methodName = DiscoveryData.unscramble("");
        OnePassLogger.d(CLASS_NAME, methodName, VerificationMethodDescriptor.unscramble(""));
        OnePassLogger.i(CLASS_NAME, methodName, VerificationMethodDescriptor.unscramble("") + requestCode);
        // Must be set before a result is produced, because sendResult gives up when the handler is
        // null. The request code becomes Message.what of every result.
        mHandlerMainResponse = handler;
        mRequestCode = requestCode;
        OnePassLogger.d(CLASS_NAME, methodName, VerificationMethodDescriptor.unscramble(""));
    }

    /**
     * Handler를 돌려주는 메소드
     */
    public Handler getMainResponseHandler() {
        return mHandlerMainResponse;
    }

    public Handler getUafHandler() {
        // The handler that ASM results are posted to. Senders must put the request code in what
        // and the resultCode in the bundle.
        return handlerUAFClient;
    }

    public void setAuthenticatorInfos(AuthenticatorInfo[] authenticatorInfos) {
        String methodName = DiscoveryData.unscramble("");
        OnePassLogger.d(CLASS_NAME, methodName, VerificationMethodDescriptor.unscramble(""));
        // The array order must match the ASM indices encoded in request codes, because
        // getAaidFromRequestCode looks up entries by that index.
        this.arrSendAAID = authenticatorInfos;
        OnePassLogger.d(CLASS_NAME, methodName, VerificationMethodDescriptor.unscramble(""));
    }

    /**
     * Authenticator들의 인증정보를 돌려주는 메소드
     */
    public AuthenticatorInfo[] getAuthenticatorInfos() {
        return arrSendAAID;
    }

    /**
     * Parses a UAF request message, collects the AAIDs the request names, and stores them in
     * OPDataManager for startUAF to check. An empty input, an unknown operation or any parse error
     * stores null instead.
     */
    private void processRequestMessage(String requestMessage) {
        String methodName = VerificationMethodDescriptor.unscramble("");
        OnePassLogger.d(CLASS_NAME, methodName, DiscoveryData.unscramble(""));
        try {
            if(requestMessage == null || requestMessage.isEmpty()) {
                OnePassLogger.w(CLASS_NAME, methodName, DiscoveryData.unscramble(""));
                OPDataManager.setValues((String[])null);
                OnePassLogger.d(CLASS_NAME, methodName, DiscoveryData.unscramble(""));
                return;
            }
            OnePassLogger.i(CLASS_NAME, methodName, DiscoveryData.unscramble("") + requestMessage);

            UAFMessage uafMessage = UAFMessage.fromJson(requestMessage);
            String uafProtocolMessage = uafMessage.getUafProtocolMessage();

            String operationType = PatternParser.getOperationType(uafProtocolMessage);
            // The match is a case-sensitive substring test. A Dereg operation therefore fails the
            // Reg test because of the capital R, fails the Auth test, and reaches the third
            // branch.
            if(operationType.indexOf("Reg") != -1) {
                RegistrationRequest regReq = new RegistrationRequest();
                regReq.fromJson2(uafProtocolMessage);
                OPDataManager.setValues(regReq.getPolicy().getAaids());
            } else if (operationType.indexOf("Auth") != -1) {
                AuthenticationRequest authReq = new AuthenticationRequest();
                authReq.fromJson2(uafProtocolMessage);
                OPDataManager.setValues(authReq.getPolicy().getAaids());
            } else if (operationType.indexOf("Dereg") != -1) {
                DeregistrationRequest deregReq = new DeregistrationRequest();
                deregReq.fromJson2(uafProtocolMessage);
                // Deregistration has no policy object, so the AAIDs are copied one by one from its
                // authenticator list, keeping order and any duplicates.
                String[] aaids = new String[deregReq.getAuthenticators().length];
                for(int i=0;i<aaids.length;i++) {
                    aaids[i]=deregReq.getAuthenticators()[i].aaid;
                }
                OPDataManager.setValues(aaids);
            } else {
                OPDataManager.setValues((String[])null);
            }
        } catch (Exception e) {
            OnePassLogger.e(CLASS_NAME, methodName, DiscoveryData.unscramble("") + e.getMessage());
            OPDataManager.setValues((String[])null);
        }
        OnePassLogger.d(CLASS_NAME, methodName, DiscoveryData.unscramble(""));
    }

    /**
     * Passes the request to UAFProcessor and turns any exception into an error bundle sent through
     * sendResult, so no Exception escapes to the caller.
     */
    private void dispatchIntent(Context context, Intent intent) {
        String methodName = DiscoveryData.unscramble("");
        OnePassLogger.d(CLASS_NAME, methodName, VerificationMethodDescriptor.unscramble(""));

        try {
            UAFProcessor.processRequest(context, intent);

        } catch (UAFException e) {
            OnePassLogger.e(CLASS_NAME, methodName, VerificationMethodDescriptor.unscramble("") + e.getMessage());

            ASMManager.resetAll();
            UAFProcessor.reset();
            Intent intentorg = new Intent();
            intentorg.putExtra("UAFIntentType", uafType);
            // UAF errors keep their own code, while other exceptions below become 255.
            intentorg.putExtra("errorCode", (short) e.getErrorCode());
            intentorg.putExtra("message", e.getErrorMessage());

            intentorg.putExtra("message", e.getErrorMessage());
            sendResult(intentorg.getExtras(), Activity.RESULT_CANCELED);
        } catch (Exception e) {
            OnePassLogger.e(CLASS_NAME, methodName, VerificationMethodDescriptor.unscramble("") + e.getMessage());
            ASMManager.resetAll();
            UAFProcessor.reset();

            Intent intentorg = new Intent();
            intentorg.putExtra("UAFIntentType", uafType);
            intentorg.putExtra("errorCode", (short) 255);
            intentorg.putExtra("message", e.getMessage());
            sendResult(intentorg.getExtras(), Activity.RESULT_CANCELED);
        }
        OnePassLogger.d(CLASS_NAME, methodName, VerificationMethodDescriptor.unscramble(""));
    }

    public static boolean isKftcMode() {
        OnePassLogger.i(CLASS_NAME, DiscoveryData.unscramble(""), VerificationMethodDescriptor.unscramble("") + isKFTC);
        return UAFClient.isKFTC;
    }

    /**
     * Recovers the ASM index by subtracting whichever operation code's bits are all present in
     * requestCode, then returns that ASM's AAID. For example, a register code R plus 2 gives index
     * 2 and returns arrSendAAID[2].getAaid().
     */
    private String getAaidFromRequestCode(int requestCode) {
        String methodName = DiscoveryData.unscramble("");
        OnePassLogger.d(CLASS_NAME, methodName, VerificationMethodDescriptor.unscramble(""));
        OnePassLogger.i(CLASS_NAME, methodName, VerificationMethodDescriptor.unscramble("") + requestCode);

        String authAAID = "";
        int nASMIndex = -1;

        // The register pattern is tested first, so a code containing both bit patterns is treated
        // as a register code.
        if( (requestCode & ASMManager.ASMRegisterReqCode) == ASMManager.ASMRegisterReqCode ) {
            // 0x4000 값이 포함되어 있다면 해당 ASM 인덱스를 가져오기 위해 해당 값을 빼준다.
            nASMIndex = requestCode-ASMManager.ASMRegisterReqCode;
        } else if( (requestCode & ASMManager.ASMAuthenticateReqCode) == ASMManager.ASMAuthenticateReqCode ) {
            // 0x2000 값이 포함되어 있다면 해당 ASM 인덱스를 가져오기 위해 해당 값을 빼준다.
            nASMIndex = requestCode-ASMManager.ASMAuthenticateReqCode;
        }

        // An index past the end of the array, or a null entry, yields an empty string. The warning
        // is logged only when the index is negative or the array is null.
        if(nASMIndex >= 0 && arrSendAAID != null) {
            if(arrSendAAID.length > nASMIndex)
                authAAID = (arrSendAAID[nASMIndex] != null) ? arrSendAAID[nASMIndex].getAaid() : "";
        } else {
            OnePassLogger.w(CLASS_NAME, methodName, VerificationMethodDescriptor.unscramble(""));
            authAAID = "";
        }
        OnePassLogger.d(CLASS_NAME, methodName, VerificationMethodDescriptor.unscramble(""));

        return authAAID;
    }

    private int resolveResultCode(Bundle bundle,int resultCode) {
        String methodName = DiscoveryData.unscramble("");
        OnePassLogger.i(CLASS_NAME, methodName,VerificationMethodDescriptor.unscramble("") + resultCode);

        // Only the generic code 255 may be replaced, and every other code is returned unchanged.
        if(resultCode != 255) return resultCode;

        if(bundle != null) {
            // A missing key returns the 255 passed in as the default, and a stored 1 is ignored.
            // For example, a bundle value of 7 gives 7, while a value of 1 gives 255.
            int resultCodeTmp = bundle.getInt(DiscoveryData.unscramble(""), resultCode);
            if(resultCodeTmp != 1)	resultCode = resultCodeTmp;

            OnePassLogger.i(CLASS_NAME, VerificationMethodDescriptor.unscramble(""), DiscoveryData.unscramble("") + resultCode);
        }

        return resultCode;
    }

    private String resolveResultMessage(Bundle bundle, String message) {
        String methodName = DiscoveryData.unscramble("");
        OnePassLogger.i(CLASS_NAME, methodName, VerificationMethodDescriptor.unscramble("") + message);

        // A non-empty exception message always wins. Otherwise the bundle's resultMsg is used, and
        // if that is absent the original null or empty message is returned.
        if(message != null && !message.isEmpty()) return message;
        if(bundle == null) return message;

        String resultMessage=bundle.getString("resultMsg", message);
        OnePassLogger.i(CLASS_NAME, methodName, VerificationMethodDescriptor.unscramble("") + resultMessage);

        return resultMessage;
    }

    /**
     * Delivers a result and ends the session. The bundle must not be null because resultCode is
     * written into it, and the bundle is then sent as the Message data.
     */
    public void sendResult(Bundle bundle, int resultCode) {
        String methodName = DiscoveryData.unscramble("");

        OnePassLogger.d(CLASS_NAME, methodName, VerificationMethodDescriptor.unscramble(""));
        OnePassLogger.i(CLASS_NAME, methodName, VerificationMethodDescriptor.unscramble("") + resultCode);

        Message message = new Message();
        message.what = mRequestCode;
        bundle.putInt("resultCode", resultCode);

        message.setData(bundle);
        // Without a handler the method returns before releaseResources, so the context, request
        // intent type and AAID list stay set.
        if(mHandlerMainResponse==null) {
            OnePassLogger.w(CLASS_NAME, methodName, VerificationMethodDescriptor.unscramble(""));
            OnePassLogger.d(CLASS_NAME, methodName, VerificationMethodDescriptor.unscramble(""));
            return;
        }
        // sendMessage only queues the message. It is handled later on the handler's own thread,
        // after releaseResources has already cleared the session here.
        mHandlerMainResponse.sendMessage(message);
        releaseResources();

        OnePassLogger.d(CLASS_NAME, methodName, VerificationMethodDescriptor.unscramble(""));
    }

    /**
     * The ResultReceiver is built with a null Handler, so onReceiveResult runs on whichever thread
     * delivers the result instead of on a looper.
     */
    ResultReceiver resultReceiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            String methodName = MetadataStatement.unscramble("");
            OnePassLogger.d(CLASS_NAME, methodName, SignatureVerifier.unscramble(""));
            // The activity's code and data are passed through unchanged, so the activity must
            // return a non-null bundle for sendResult to write into.
            sendResult(resultData, resultCode);
            OnePassLogger.d(CLASS_NAME, methodName, SignatureVerifier.unscramble(""));
        }
    };

    /**
     * Nothing needs pausing, because no resources held here depend on the activity lifecycle.
     */
    public void onPause() {
        // nothing to do
    }
}
