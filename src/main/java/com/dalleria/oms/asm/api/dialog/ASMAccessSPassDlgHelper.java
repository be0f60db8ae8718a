/*
 * Bridges authenticator requests to an external verification screen and turns its outcome into
 * handler messages. The authenticate, deregister, register and setup entry points are each called
 * twice: once with an empty extras Bundle, which builds an Intent for SPassManagerActivitry and
 * starts it with the activity's result receiver, and once with the result Bundle, whose
 * "resultCode" picks the reply. On success, a key is derived from the returned wrap key and its
 * decrypted value is checked against the stored registration record. The outcome is then posted as
 * a Message of flags to m_handler, which each flow casts to its own handler type. mVerifyType, the
 * additional-info context, the job type and the app id are fixed in the constructor and copied
 * into every launch.
 */
package com.dalleria.oms.asm.api.dialog;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.priretec.fido.error.TlvException;
import com.priretec.fido.crypto.SecureRandomSource;
import com.priretec.fido.crypto.AuthenticatorInfoNames;
import com.priretec.fido.sw.asm.api.ASMProcessorActivity;
import com.dalleria.common.context.data.AdditionalInfoContext;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.asm.api.dialog.samsungpass.SPassManagerActivitry;
import com.dalleria.oms.asm.api.proc_dialog.ASMAuthenticateHandler;
import com.dalleria.oms.asm.api.proc_dialog.ASMDeregisterHandler;
import com.dalleria.oms.asm.api.proc_dialog.ASMRegisterHandler;
import com.dalleria.oms.asm.store.AsmDbHelper;
import com.dalleria.oms.auth.process.AuthVerifier;
import com.dalleria.oms.auth.utility.crypto.CryptoException;
import com.dalleria.oms.auth.utility.crypto.KeyDeriver;
import com.dalleria.oms.auth.storage2.RegistrationRecord;
import com.dalleria.oms.auth.storage2.SessionData;
import com.dalleria.oms.auth.storage2.AuthDatabase;

import java.util.Arrays;

/**
 * NewApi is suppressed, so lint does not flag calls above the minimum SDK anywhere in this class.
 */
@SuppressLint("NewApi")
public class ASMAccessSPassDlgHelper extends ASMAccessDlgHelper {
    
    /**
     * Used as both the log tag and the first argument of every OnePassLogger call here.
     */
    private final static String CLASS_NAME = "ASMAccessSPassDlgHelper";
    /**
     * VERIFY_TYPE, SERVICE_TYPE, JOB_TYPE, APPID_TYPE and REG_TYPE are Intent extra keys, and the
     * launched activity has to read exactly these strings.
     */
    public final static String VERIFY_TYPE = "veriyType";
    public final static String SERVICE_TYPE = "serviceType";
    /**
     * The launch code puts additional info under the literal "additionalinfo", not under this
     * constant, and Bundle keys are case-sensitive.
     */
    public final static String ADDIDTIONAL_INFO = "additionalInfo";
    public final static String JOB_TYPE = "job";
    public final static String APPID_TYPE =  "appid";
    public final static String REG_TYPE = "reg";
    
    /**
     * 1 and 2 are the only values the enrollment check and the launch branches test. Any other
     * value makes isEnrollment return false.
     */
    public int mVerifyType;
    
    /**
     * A directly constructed instance used only for its enrollment and evaluate queries. The
     * screens themselves are started through an Intent naming the class, not through this object.
     */
    private SPassManagerActivitry mPassManager;
    
    private AdditionalInfoContext mAdditionalInfo;
    
    /**
     * These stay null unless the constructor sets them. Launches add them only when they are
     * non-blank.
     */
    private String mJob = null;
    private String mAppId = null;
    
    /**
     * Only stores state and logs. verifyType is kept as given without a range check, and appId may
     * be null or blank.
     */
    public ASMAccessSPassDlgHelper(ASMProcessorActivity activity, AsmDbHelper asmDbHelper, AuthDatabase authDbHelper, Handler handler, int verifyType, AdditionalInfoContext additionalInfo, String appId) {
        super(activity, asmDbHelper, authDbHelper, handler);
        OnePassLogger.d(CLASS_NAME, CLASS_NAME, AuthenticatorInfoNames.decode(""));
        OnePassLogger.i(CLASS_NAME, CLASS_NAME, SessionData.decode("")+verifyType);
        OnePassLogger.i(CLASS_NAME, CLASS_NAME, AuthenticatorInfoNames.decode("")+appId);
        mVerifyType = verifyType;
        mPassManager = new SPassManagerActivitry();
        
        String jobType = null ;
        // With a null additionalInfo, or one whose job type is null, mJob keeps its initial null
        // and no job extra is sent.
        if(additionalInfo != null){
            jobType = additionalInfo.getJobType();
        }
        if(jobType != null){
            mJob = jobType;
        }
        mAdditionalInfo = additionalInfo;
        mAppId  = appId;
        OnePassLogger.d(CLASS_NAME, CLASS_NAME, SessionData.decode(""));
    }
    

    /**
     * Decrypts the derived wrap key into the value compared with the record's signature. On a
     * TlvException it logs the error, triggers returnErrorResponse and returns null, so callers
     * must stop on null without posting another message.
     */
    private byte[] getRealPassCode(byte[] wrapKey ){
        OnePassLogger.d(CLASS_NAME, AuthenticatorInfoNames.decode(""), SessionData.decode(""));
        try {
            OnePassLogger.d(CLASS_NAME, AuthenticatorInfoNames.decode(""), SessionData.decode(""));
            // The same fixed byte string is used as the second argument every time, so equal
            // derived keys always give equal results.
            return SecureRandomSource.decrypt(wrapKey, "secret-placeholder".getBytes());
        } catch (TlvException e) {
            OnePassLogger.e(CLASS_NAME, AuthenticatorInfoNames.decode("") ,SessionData.decode("")+e.getMessage());
            returnErrorResponse();
            OnePassLogger.d(CLASS_NAME, AuthenticatorInfoNames.decode(""), SessionData.decode(""));
            return null;
        }
    }
    
    /**
     * Runs KeyDeriver.deriveKey on the wrap key returned by the screen, passing a fixed byte
     * string, 1024 and 32. The aaid argument is not used in the derivation.
     */
    private byte[] getRealWrapKey(byte[] aaid, byte[] wrapKey){
        OnePassLogger.d(CLASS_NAME, AuthenticatorInfoNames.decode(""), SessionData.decode(""));
        KeyDeriver keyDeriver = new KeyDeriver();
            try {
                OnePassLogger.d(CLASS_NAME, AuthenticatorInfoNames.decode(""), SessionData.decode(""));
                return keyDeriver.deriveKey(wrapKey, "secret-placeholder".getBytes(),1024, 32);
            } catch (CryptoException e) {
                OnePassLogger.e(CLASS_NAME, AuthenticatorInfoNames.decode("") ,SessionData.decode("")+e.getMessage());
                returnErrorResponse();
                OnePassLogger.d(CLASS_NAME, AuthenticatorInfoNames.decode(""), SessionData.decode(""));
                return null;
            }
    }
    
	/**
	 * Looks up a resource by name and type in this app's own package. Android returns 0 when no
	 * such resource exists.
	 */
	public int getResourceId(String defType, String name){
		return m_context.getResources().getIdentifier(name, defType, m_context.getPackageName());
   }
	
    /**
     * Answers through mPassManager: verify type 1 asks isPassEnrollmentFingerPrint and 2 asks
     * isPassEnrollmentIrisPrint. ext is only logged.
     */
    @Override
    public boolean isEnrollment(Bundle ext)
    {
        OnePassLogger.d(CLASS_NAME, AuthenticatorInfoNames.decode(""), SessionData.decode(""));
        OnePassLogger.i(CLASS_NAME, AuthenticatorInfoNames.decode(""), SessionData.decode("")+ext);
        boolean isEnrollment = false;

        // For any verify type other than 1 or 2, isEnrollment stays false without querying the
        // manager.
        if(mVerifyType == 1){
            isEnrollment = mPassManager.isPassEnrollmentFingerPrint(m_context);
        }else if(mVerifyType == 2){
            isEnrollment = mPassManager.isPassEnrollmentIrisPrint(m_context);
        }

        OnePassLogger.d(CLASS_NAME, AuthenticatorInfoNames.decode(""), SessionData.decode(""));
        return isEnrollment;
    }

    /**
     * ext is only logged, and the answer comes from mPassManager.isPassEvaluate for the current
     * context.
     */
    @Override
    public boolean isEvaluate(Bundle ext)
    {
        OnePassLogger.d(CLASS_NAME, AuthenticatorInfoNames.decode(""), SessionData.decode(""));
        OnePassLogger.i(CLASS_NAME, AuthenticatorInfoNames.decode(""), SessionData.decode("")+ext);


        OnePassLogger.d(CLASS_NAME, AuthenticatorInfoNames.decode(""), SessionData.decode(""));
        return mPassManager.isPassEvaluate(m_context);

    }
    
    /**
     * The first call, with an empty ext, launches the screen and returns. The second call carries
     * the result and always posts message 4 to the ASMAuthenticateHandler, unless a
     * key-derivation, decryption or nonce error ends it through returnErrorResponse.
     */
    @Override
    public void openAuthenticateInputDialog(byte[] aaid, Bundle ext, Bundle uvConfig) {
        OnePassLogger.d(CLASS_NAME, AuthenticatorInfoNames.decode(""), SessionData.decode(""));
        OnePassLogger.i(CLASS_NAME, AuthenticatorInfoNames.decode(""), SessionData.decode("")+ext);
        OnePassLogger.i(CLASS_NAME, AuthenticatorInfoNames.decode(""), SessionData.decode("")+uvConfig);

        // If call Activity
        if (ext.size() == 0) {

            // The launch carries the verify type, a service type, and the optional additional
            // info, job and app id.
            Intent in = new Intent(m_context,  SPassManagerActivitry.class);
            in.putExtra(VERIFY_TYPE, mVerifyType);
            in.putExtra(SERVICE_TYPE, AuthenticatorInfoNames.decode(""));
            // The additional info travels as the JSON text produced by toJSON, not as an object.
            if(mAdditionalInfo != null)in.putExtra("additionalinfo", mAdditionalInfo.toJSON());
            // Blank values are skipped. For example, a job of "   " trims to "" and is not sent.
            if (mJob != null && !mJob.trim().toString().equals("")) {
                    in.putExtra(JOB_TYPE, mJob);
            }
            if(mAppId != null && !mAppId.trim().toString().equals("")){
                in.putExtra(APPID_TYPE, mAppId);
            }
            if (mVerifyType == 1) {
                String[] allowedAaids = ASMProcessorActivity.ALLOWED_AAID_LIST;
            } else if(mVerifyType == 2) {
                String[] allowedAaids = ASMProcessorActivity.ALLOWED_AAID_LIST;
            }
            // The result comes back through the activity's result receiver, which is how this
            // method is reached a second time with a filled ext.
            in.putExtra("receiver", m_activity.getResultReceiver());
            m_context.startActivity(in);
            OnePassLogger.d(CLASS_NAME, SessionData.decode(""), AuthenticatorInfoNames.decode(""));
            return;
        } else { // If Activity Result

            // Bundle.getInt returns 0 when the key is absent, so a non-empty ext without
            // "resultCode" is handled as case 0.
            int resultCode = ext.getInt("resultCode");
            switch(resultCode){
            case 0:
                    
                    byte[] token = null;
                    // The wrap key produced by the screen is read from the result Bundle and put
                    // through the key derivation.
                    byte[] wrapKey = ext.getByteArray(AuthenticatorInfoNames.decode(""));
                    byte[] wrapKeyReal = getRealWrapKey(aaid, wrapKey);
                    if (wrapKeyReal == null) {
                        return;
                    }
                    // The derived key is both forwarded to the handler as the token and used as
                    // input for the passcode decryption.
                    token = wrapKeyReal;
                    // The stored signature of the registration for this aaid is the value the
                    // decrypted passcode must equal.
                    RegistrationRecord record = m_authDbHelper.getRegistrationRecord(aaid);
                    byte[] passCodeHash = record.getSignature();
                    byte[] passCode = getRealPassCode(wrapKeyReal);
                    if (passCode == null) {
                        return;
                    }
                    
                    // Arrays.equals compares contents, and it returns false when the stored
                    // signature is null while passCode is not. So once a mismatch has cleared the
                    // signature, every later authentication takes the failure branch until
                    // registration stores a new one.
                    if(Arrays.equals(passCodeHash, passCode)){
                        
                        // The user-verification nonce is created only after the passcode matches.
                        // A null nonce goes to returnErrorResponse and posts no message 4.
                        byte[] uvToken = new AuthVerifier().generateNonce(m_context, null, aaid);
                        if (uvToken == null)
                        {
                            OnePassLogger.e(CLASS_NAME, SessionData.decode(""), AuthenticatorInfoNames.decode(""));
                            
                            returnErrorResponse();
                            OnePassLogger.d(CLASS_NAME, SessionData.decode(""), AuthenticatorInfoNames.decode(""));
                            return;
                        }
                        // The inherited wrong-passcode counter is reset only on a verified match.
                        m_wrongPasscodeCnt = 0;
                        // Success sets all four failure flags explicitly to false and adds the
                        // nonce and the derived token, so the handler reads definite values.
                        Message msg = m_handler.obtainMessage(4);
                        Bundle bu = new Bundle();
                        bu.putBoolean("usercancel", false);
                        bu.putBoolean("verifyfail", false);
                        bu.putBoolean("wrapfail", false);
                        bu.putBoolean("internalerror", false);
                        bu.putByteArray("uvtoken", uvToken);
                        bu.putByteArray(SessionData.decode(""), token);
                        msg.setData(bu);
                        ((ASMAuthenticateHandler) m_handler).sendMessage(msg);
                    }else{
                        // A mismatch erases the stored signature and writes the record back before
                        // reporting the wrap failure.
                        record.setSignature(null);
                        m_authDbHelper.updateRegistrationRecord(record);
                        Message msg = m_handler.obtainMessage(4);
                        Bundle bu = new Bundle();
                        bu.putBoolean("wrapfail", true);
                        msg.setData(bu);
                        ((ASMAuthenticateHandler) m_handler).sendMessage(msg);
                        OnePassLogger.d(CLASS_NAME, SessionData.decode(""), AuthenticatorInfoNames.decode(""));
                        return;
                    }
                    break;
                // Result code 1 reports a user cancel, with only that flag set.
                case 1:
                    {
                        Message msg = m_handler.obtainMessage(4);
                        Bundle bu = new Bundle();
                        bu.putBoolean("usercancel", true);
                        msg.setData(bu);
                        ((ASMAuthenticateHandler) m_handler).sendMessage(msg);
                    }
                    break;
                // Result code -1 reports a verification failure.
                case -1:
                    {
                        Message msg = m_handler.obtainMessage(4);
                        Bundle bu = new Bundle();
                        bu.putBoolean("verifyfail", true);
                        msg.setData(bu);
                        ((ASMAuthenticateHandler) m_handler).sendMessage(msg);
                    }
                    break;
                // Every other code becomes an internal error. The code is negated and narrowed to
                // short: -5 gives 5, and 70000 gives -70000, which wraps to -4464.
                default:
                    {
                        
                        Message msg = m_handler.obtainMessage(4);
                        Bundle bu = new Bundle();
                        bu.putBoolean("internalerror", true);
                        short errCode = (short)(resultCode * (-1));
                        bu.putShort("internalerrorcode", errCode);
                        msg.setData(bu);
                        ((ASMAuthenticateHandler) m_handler).sendMessage(msg);
                    }
                    break;
                // Java switches dispatch by value, so -2 reaches this case even though it comes
                // after default. It forwards a short read from the result Bundle as the failure
                // code.
                case -2 :
                    {
                        Message msg = m_handler.obtainMessage(4);
                        Bundle bu = new Bundle();
                        bu.putBoolean("samsungfail", true);
                        bu.putShort("samsungfailcode", ext.getShort(SessionData.decode("")));
                        msg.setData(bu);
                        ((ASMAuthenticateHandler) m_handler).sendMessage(msg);
                    }
                    break;
            }
        }
        OnePassLogger.d(CLASS_NAME, AuthenticatorInfoNames.decode(""), SessionData.decode(""));
    }
    /**
     * Follows the same two-phase pattern and passcode check as authentication. Every reply,
     * however, is message 2, cast to ASMDeregisterHandler.
     */
    public void openDeRegisterInputDialog(byte[] aaid, Bundle ext, Bundle uvConfig) {
        OnePassLogger.d(CLASS_NAME, AuthenticatorInfoNames.decode(""), SessionData.decode(""));
        OnePassLogger.i(CLASS_NAME, AuthenticatorInfoNames.decode(""), SessionData.decode("")+ext);
        
        // If call Activity
        if (ext.size() == 0) {
            OnePassLogger.w(CLASS_NAME, AuthenticatorInfoNames.decode(""), SessionData.decode(""));
            // Built the same way as the authentication launch: verify type, service type, and
            // optional additional info, job and app id.
            Intent in = new Intent(m_context,  SPassManagerActivitry.class);
            in.putExtra(VERIFY_TYPE, mVerifyType);
            in.putExtra(SERVICE_TYPE, AuthenticatorInfoNames.decode(""));
            if(mAdditionalInfo != null)in.putExtra("additionalinfo", mAdditionalInfo.toJSON());
            if (mJob != null && !mJob.trim().toString().equals("")) {
                    in.putExtra(JOB_TYPE, mJob);
            }
            if(mAppId != null && !mAppId.trim().toString().equals("")){
                in.putExtra(APPID_TYPE, mAppId);
            }
            
            if (mVerifyType == 1) {
                String[] allowedAaids = ASMProcessorActivity.ALLOWED_AAID_LIST;
            } else if(mVerifyType == 2) {
                String[] allowedAaids = ASMProcessorActivity.ALLOWED_AAID_LIST;
            }
            // The activity's result receiver is attached so the result returns to this method.
            in.putExtra("receiver", m_activity.getResultReceiver());
            m_context.startActivity(in);
            OnePassLogger.d(CLASS_NAME, SessionData.decode(""), AuthenticatorInfoNames.decode(""));
            return;
        } else { // If Activity Result
            OnePassLogger.i(CLASS_NAME, SessionData.decode(""), AuthenticatorInfoNames.decode(""));
            // As in authentication, a result Bundle without "resultCode" reads 0 and takes the
            // success path.
            int resultCode = ext.getInt("resultCode");
            switch(resultCode){
            case 0:
                OnePassLogger.i(CLASS_NAME, AuthenticatorInfoNames.decode(""), SessionData.decode(""));
                    
                    byte[] token = null;
                    byte[] wrapKey = ext.getByteArray(AuthenticatorInfoNames.decode(""));
                    // A null derived key or decrypted passcode returns without a message, leaving
                    // the reply to returnErrorResponse.
                    byte[] wrapKeyReal = getRealWrapKey(aaid, wrapKey);
                    if (wrapKeyReal == null) {
                        return;
                    }
                    token = wrapKeyReal;
                    RegistrationRecord record = m_authDbHelper.getRegistrationRecord(aaid);
                    byte[] passCodeHash = record.getSignature();
                    byte[] passCode = getRealPassCode(wrapKeyReal);
                    if (passCode == null) {
                        return;
                    }
                    
                    // The comparison is against the same stored signature that authentication
                    // uses, so a signature cleared by either flow makes both fail.
                    if(Arrays.equals(passCodeHash, passCode)){
                        
                        byte[] uvToken = new AuthVerifier().generateNonce(m_context, null, aaid);
                        if (uvToken == null)
                        {
                            OnePassLogger.e(CLASS_NAME, SessionData.decode(""), AuthenticatorInfoNames.decode(""));
                            returnErrorResponse();
                            OnePassLogger.d(CLASS_NAME, SessionData.decode(""), AuthenticatorInfoNames.decode(""));
                            return;
                        }
                        // A match resets the wrong-passcode counter and posts message 2 with all
                        // failure flags false, the nonce and the derived token.
                        m_wrongPasscodeCnt = 0;
                        Message msg = m_handler.obtainMessage(2);
                        Bundle bu = new Bundle();
                        bu.putBoolean("usercancel", false);
                        bu.putBoolean("verifyfail", false);
                        bu.putBoolean("wrapfail", false);
                        bu.putBoolean("internalerror", false);
                        bu.putByteArray("uvtoken", uvToken);
                        bu.putByteArray(SessionData.decode(""), token);
                        msg.setData(bu);
                        ((ASMDeregisterHandler) m_handler).sendMessage(msg);
                        // This break, together with the return in the else branch, keeps case 0
                        // from falling into case 1.
                        break;
                    }else{
                        OnePassLogger.i(CLASS_NAME, SessionData.decode(""), AuthenticatorInfoNames.decode(""));
                        // A mismatch clears and saves the record's signature, just as
                        // authentication does.
                        record.setSignature(null);
                        m_authDbHelper.updateRegistrationRecord(record);
                        Message msg = m_handler.obtainMessage(2);
                        Bundle bu = new Bundle();
                        bu.putBoolean("wrapfail", true);
                        msg.setData(bu);
                        ((ASMDeregisterHandler) m_handler).sendMessage(msg);
                        OnePassLogger.d(CLASS_NAME, SessionData.decode(""), AuthenticatorInfoNames.decode(""));
                        return;
                    }
                // Result code 1 is a user cancel, and -1 is a verification failure. Both post
                // message 2 with a single flag.
                case 1:
                    {
                        OnePassLogger.i(CLASS_NAME, AuthenticatorInfoNames.decode(""), SessionData.decode(""));
                        Message msg = m_handler.obtainMessage(2);
                        Bundle bu = new Bundle();
                        bu.putBoolean("usercancel", true);
                        msg.setData(bu);
                        ((ASMDeregisterHandler) m_handler).sendMessage(msg);
                    }
                    break;
                case -1:
                    {
                        OnePassLogger.w(CLASS_NAME, AuthenticatorInfoNames.decode(""), SessionData.decode(""));
                        Message msg = m_handler.obtainMessage(2);
                        Bundle bu = new Bundle();
                        bu.putBoolean("verifyfail", true);
                        msg.setData(bu);
                        ((ASMDeregisterHandler) m_handler).sendMessage(msg);
                    }
                    break;
                // Unlisted codes are negated and cast to short as the internal error code. For
                // example, -3 gives 3.
                default:
                    {
                        Message msg = m_handler.obtainMessage(2);
                        Bundle bu = new Bundle();
                        bu.putBoolean("internalerror", true);
                        short errCode = (short)(resultCode * (-1));
                        bu.putShort("internalerrorcode", errCode);
                        msg.setData(bu);
                        ((ASMDeregisterHandler) m_handler).sendMessage(msg);
                    }
                    break;
                // Matched by value despite its position after default. The failure code is read as
                // a short from the result Bundle.
                case -2 :
                    {
                        OnePassLogger.w(CLASS_NAME, SessionData.decode(""), AuthenticatorInfoNames.decode(""));
                        Message msg = m_handler.obtainMessage(2);
                        Bundle bu = new Bundle();
                        bu.putBoolean("samsungfail", true);
                        bu.putShort("samsungfailcode", ext.getShort(SessionData.decode("")));
                        msg.setData(bu);
                        ((ASMDeregisterHandler) m_handler).sendMessage(msg);
                    }
                    break;
            }
        }
        OnePassLogger.d(CLASS_NAME, AuthenticatorInfoNames.decode(""), SessionData.decode(""));
    }
    
    /**
     * Returns true for any arguments without touching the databases or the manager.
     */
    @Override
    public boolean resetEnrollment(String aaid, boolean all, Bundle addInfo) {
       return true;
    }
    
    
    /**
     * On success, stores the decrypted passcode as the record's signature if it differs, then
     * posts message 5. Cancels, failures and errors post message 3, all to ASMRegisterHandler.
     */
    @Override
    public void openRegisterInputDialog(byte[] aaid, Bundle ext, Bundle uvConfig) {
        OnePassLogger.d(CLASS_NAME, AuthenticatorInfoNames.decode(""), SessionData.decode(""));
        OnePassLogger.i(CLASS_NAME, AuthenticatorInfoNames.decode(""), SessionData.decode("")+ext);
        OnePassLogger.i(CLASS_NAME, AuthenticatorInfoNames.decode(""), SessionData.decode("")+uvConfig);
        // If call Activity
        if (ext.size() == 0) {
            // The same launch extras as authentication and deregistration are sent.
            Intent in = new Intent(m_context,  SPassManagerActivitry.class);
            in.putExtra(VERIFY_TYPE, mVerifyType);
            in.putExtra(SERVICE_TYPE, AuthenticatorInfoNames.decode(""));
            
            if(mAdditionalInfo != null)in.putExtra("additionalinfo", mAdditionalInfo.toJSON());
            if (mJob != null && !mJob.trim().toString().equals("")) {
                    in.putExtra(JOB_TYPE, mJob);
            }
            if(mAppId != null && !mAppId.trim().toString().equals("")){
                in.putExtra(APPID_TYPE, mAppId);
            }
            
            if (mVerifyType == 1) {
                String[] allowedAaids = ASMProcessorActivity.ALLOWED_AAID_LIST;
            } else if(mVerifyType == 2) {
                String[] allowedAaids = ASMProcessorActivity.ALLOWED_AAID_LIST;
            }
           
            in.putExtra("receiver", m_activity.getResultReceiver());
            // Unlike the other flows, this branch does not return early, so it also reaches the
            // closing log call.
            m_context.startActivity(in);
        } else { // If Activity Result
            int resultCode = ext.getInt("resultCode");
            switch(resultCode){
            case 0:
                    byte[] token = null;
                    // The returned wrap key is derived and decrypted exactly as in authentication.
                    // Either step failing returns with no message.
                    byte[] wrapKey = ext.getByteArray(AuthenticatorInfoNames.decode(""));
                    byte[] wrapKeyReal = getRealWrapKey(aaid, wrapKey);
                    if (wrapKeyReal == null) {
                        return;
                    }
                    token = wrapKeyReal;
                    RegistrationRecord record = m_authDbHelper.getRegistrationRecord(aaid);
                    byte[] passCodeHash = record.getSignature();
                    byte[] passCode = getRealPassCode(wrapKeyReal);
                    if (passCode == null) {
                        return;
                    }
                    // A null stored signature, as left by a failed authentication, never equals
                    // the non-null passCode, so registration always writes one in that case.
                    if(!Arrays.equals(passCodeHash, passCode)){
                        // The passcode is decrypted a second time rather than reusing passCode.
                        // With the same fixed input the bytes are equal.
                        record.setSignature(getRealPassCode(wrapKeyReal));
                        m_authDbHelper.updateRegistrationRecord(record);
                    }
                        
                    // The nonce is generated the same way as in authentication, and message 5 is
                    // posted with the cancel and internal-error flags false.
                    byte[] uvToken = new AuthVerifier().generateNonce(m_context, null, aaid);
                    m_wrongPasscodeCnt = 0;
                    Message msg = m_handler.obtainMessage(5);
                    Bundle bu = new Bundle();
                    bu.putBoolean("usercancel", false);
                    bu.putBoolean("internalerror", false);
                    bu.putByteArray("uvtoken", uvToken);
                    bu.putByteArray(SessionData.decode(""), token);
                    msg.setData(bu);
                    ((ASMRegisterHandler) m_handler).sendMessage(msg);
                break;
            // Result code 1 posts message 3 with the user-cancel flag.
            case 1:
                    Message cmsg = m_handler.obtainMessage(3);
                    Bundle cbu = new Bundle();
                    cbu.putBoolean("usercancel", true);
                    cmsg.setData(cbu);
                    ((ASMRegisterHandler) m_handler).sendMessage(cmsg);
                break;
            // Result code -1 posts message 3 with the verification-failure flag.
            case -1:
                    Message vmsg = m_handler.obtainMessage(3);
                    Bundle vbu = new Bundle();
                    vbu.putBoolean("verifyfail", true);
                    vmsg.setData(vbu);
                    ((ASMRegisterHandler) m_handler).sendMessage(vmsg);
                break;
            // Other codes post message 3 with the negated code as a short. For example, -9 gives
            // 9.
            default:
                    Message smsg = m_handler.obtainMessage(3);
                    Bundle sbu = new Bundle();
                    sbu.putBoolean("internalerror", true);
                    short errCode = (short)(resultCode * (-1));
                    sbu.putShort("internalerrorcode", errCode);
                    smsg.setData(sbu);
                    ((ASMRegisterHandler) m_handler).sendMessage(smsg);
                break;
            // Reached by value despite following default. It sends the short failure code taken
            // from the result Bundle.
            case -2 :
                    Message ssmsg = m_handler.obtainMessage(3);
                    Bundle ssbu = new Bundle();
                    ssbu.putBoolean("samsungfail", true);
                    ssbu.putShort("samsungfailcode", ext.getShort(SessionData.decode("")));
                    ssmsg.setData(ssbu);
                    ((ASMRegisterHandler) m_handler).sendMessage(ssmsg);
                break;
            }
        }
        OnePassLogger.d(CLASS_NAME, AuthenticatorInfoNames.decode(""), SessionData.decode(""));
    }
    
    /**
     * Starts the screen in the mode marked by REG_TYPE and reports back without any key or
     * passcode handling. Success posts message 1 with an empty Bundle, and everything else posts
     * message 3.
     */
    @Override
    public void openSetupDialog(byte[] aaid, Bundle ext, Bundle uvConfig) {
        OnePassLogger.d(CLASS_NAME, AuthenticatorInfoNames.decode(""), SessionData.decode(""));
        OnePassLogger.i(CLASS_NAME, AuthenticatorInfoNames.decode(""), SessionData.decode("")+ext);
        OnePassLogger.i(CLASS_NAME, AuthenticatorInfoNames.decode(""), SessionData.decode("")+uvConfig);
        // If call Activity
        if (ext.size() == 0) {
            Intent in = new Intent(m_context,  SPassManagerActivitry.class);
            in.putExtra(VERIFY_TYPE, mVerifyType);
            // REG_TYPE is used as both the key and the value, and no service type is sent.
            in.putExtra(REG_TYPE, REG_TYPE);
            // Only the additional info is optional here. The job and app id are not added to the
            // setup launch.
            if(mAdditionalInfo != null)in.putExtra("additionalinfo", mAdditionalInfo.toJSON());
            if (mVerifyType == 1) {
                String[] allowedAaids = ASMProcessorActivity.ALLOWED_AAID_LIST;
            } else if(mVerifyType == 2) {
                String[] allowedAaids = ASMProcessorActivity.ALLOWED_AAID_LIST;
            }
            in.putExtra("receiver", m_activity.getResultReceiver());
            m_context.startActivity(in);
            OnePassLogger.d(CLASS_NAME, AuthenticatorInfoNames.decode(""), SessionData.decode(""));
            return;
        } else { // If Activity Result
            // Only 0, 1 and -2 have their own cases. A result of -1 falls to default and is
            // reported as internal error 1.
            int resultCode = ext.getInt("resultCode");
            switch(resultCode){
            // Success carries no flags, so the handler learns of it only from message code 1.
            case 0:
                    Message msg = m_handler.obtainMessage(1);
                    Bundle bu = new Bundle();
                    msg.setData(bu);
                    ((ASMRegisterHandler) m_handler).sendMessage(msg);
                break;
            case 1:
                    Message vmsg = m_handler.obtainMessage(3);
                    Bundle vbu = new Bundle();
                    vbu.putBoolean("usercancel", true);
                    vmsg.setData(vbu);
                    ((ASMRegisterHandler) m_handler).sendMessage(vmsg);
                break;
            // The code is negated and cast to short. For example, -1 becomes internal error code
            // 1.
            default:
                    Message cmsg = m_handler.obtainMessage(3);
                    Bundle cbu = new Bundle();
                    cbu.putBoolean("internalerror", true);
                    short errCode = (short)(resultCode * (-1));
                    cbu.putShort("internalerrorcode", errCode);
                    cmsg.setData(cbu);
                    ((ASMRegisterHandler) m_handler).sendMessage(cmsg);
                break;
            case -2 :
                    Message ssmsg = m_handler.obtainMessage(3);
                    Bundle ssbu = new Bundle();
                    ssbu.putBoolean("samsungfail", true);
                    // The failure code here is read under a key from
                    // AuthenticatorInfoNames.decode, whereas the other flows use
                    // SessionData.decode.
                    ssbu.putShort("samsungfailcode", ext.getShort(AuthenticatorInfoNames.decode("")));
                    ssmsg.setData(ssbu);
                    ((ASMRegisterHandler) m_handler).sendMessage(ssmsg);
                break;
            }
        }
        OnePassLogger.d(CLASS_NAME, SessionData.decode(""), AuthenticatorInfoNames.decode(""));
    }
}
