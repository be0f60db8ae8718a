/*
 * Shows a system BiometricPrompt tied to a key chain signature and reports the outcome to a
 * ResultReceiver supplied by the caller. onCreate reads the request code, key id, receiver and
 * AAID from the launching intent. It then checks for the system feature, fingerprint hardware and
 * enrolled fingerprints, and doProcess either starts authentication or answers at once. Every
 * outcome becomes a "data" bundle with a "resultCode": the prompt callback, the negative button,
 * pausing and configuration changes. doFinish delivers that bundle under DIALOG_RESULT only once
 * and then finishes. mAuthFailCount is shared by the callback's failure and error handlers so that
 * the two lockout outcomes can be told apart.
 */
package com.dalleria.oms.asm.api.dialog.ui.mfinger.tee;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ResultReceiver;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.priretec.fido.error.TlvException;
import com.priretec.fido.sw.asm.api.ASMProcessorActivity;
import com.priretec.fido.sw.asm.api.ASMSuperProcessorActivity;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.OMSFingerPrintManager;
import com.dalleria.touchen.onepass.sdk.OnePassManager;
import com.dalleria.oms.asm.context.LocalFailCountContext;
import com.dalleria.oms.auth.process.AuthKeyNames;
import com.dalleria.oms.auth.storage2.KeyInfoColumns;
import com.dalleria.oms.auth.utility.crypto.CipherKey1;
import com.dalleria.oms.auth.utility.crypto.CipherKey2;

/**
 * Activity whose whole lifetime is one authentication attempt; it holds no view logic beyond the
 * layout set in onCreate.
 */
public class BiometricPromptMainActivityKeyChainSign extends ASMSuperProcessorActivity {
    private static final String CLASS_NAME = "BiometricPromptMainActivityKeyChainSign";

    /**
     * Payload returned on success under a bundle key; onAuthenticationSucceeded fills it with a
     * new 16-byte array.
     */
    byte[] mEncryptedMessage;
    /**
     * Holds the "req" extra from the launching intent, which selects the branch in doProcess; it
     * stays -1 when the extra is absent.
     */
    int currentRequest = -1;
    /**
     * Set to true only after startAuthenticate returns without a TlvException.
     */
    boolean isShow = false;
    /**
     * Key id from the "keyId" extra, passed to FingerKeyChain.readyToSign when the AAID is
     * non-empty.
     */
    byte[] mKeyId;
    /**
     * Single-use channel back to the caller; doFinish clears it after the first send.
     */
    private ResultReceiver mResultReceiver = null;

    private BiometricPrompt mBiometricPrompt;
    private KeyguardManager mKeyguardManager;
    /**
     * Counts only onAuthenticationFailed calls during this activity; onCreate resets it to 0, and
     * the lockout branch reads it.
     */
    private int mAuthFailCount = 0; // 지문인식 실패 카운트
    /**
     * The prompt error code is added to this base, not appended to it as text, e.g. ERROR_VENDOR 8
     * gives 2008.
     */
    private int BIOMETRICPROMPT_ERRORCODE = 2000; // biometricprompt 에러 코드값의 고유번호  "2000" + error_code

    /**
     * The "aaid" extra; an empty value selects the FingerKeyChainRSA signature and skips
     * readyToSign, while any other value uses FingerKeyChain.
     */
    private String mAAID = null;

    private void doFinish(Intent intent) {
        String METHOD_NAME = KeyInfoColumns.decode("");
        OnePassLogger.d(CLASS_NAME, METHOD_NAME, CipherKey2.decode(""));

        // A null receiver means a result was already delivered or none was supplied, so later
        // calls only log and return without finishing again.
        if (mResultReceiver == null) {
            OnePassLogger.w(CLASS_NAME, METHOD_NAME, CipherKey2.decode(""));

            OnePassLogger.d(CLASS_NAME, METHOD_NAME, CipherKey2.decode(""));
            return;
        }
        // Forwards the extras, which hold the "data" bundle built by the caller of this method.
        mResultReceiver.send(ASMProcessorActivity.DIALOG_RESULT, intent.getExtras());
        // Clearing the receiver before finish() turns later cancel paths into no-ops, such as the
        // onPause that finishing triggers, so the caller never gets two results.
        mResultReceiver = null;
        this.finish();

        OnePassLogger.d(CLASS_NAME, METHOD_NAME, CipherKey2.decode(""));
    }

    /**
     * Routes on currentRequest: 1 and 2 start fingerprint authentication, while 3 answers
     * resultCode 0 with a new 16-byte array without showing any prompt. Any other value, including
     * the -1 default, does nothing here.
     */
    private void doProcess() {
        String METHOD_NAME = CipherKey2.decode("");
        OnePassLogger.d(CLASS_NAME, METHOD_NAME, KeyInfoColumns.decode(""));

        Intent intent = null;
        switch (currentRequest) {
            case 1:
            case 2:
                startAuth();
                break;
            case 3:
                if (currentRequest != -1) {
                    intent = new Intent();
                    Bundle result = new Bundle();
                    result.putInt("resultCode", 0);
                    byte[] bDeRegisterResult = new byte[16];
                    result.putByteArray(CipherKey2.decode(""), bDeRegisterResult);
                    intent.putExtra("data", result);
                    setResult(ASMProcessorActivity.DIALOG_RESULT, intent);

                    doFinish(intent);
                }
                break;
        }

        OnePassLogger.d(CLASS_NAME, METHOD_NAME, KeyInfoColumns.decode(""));
    }

    /**
     * Builds the callback handed to BiometricPrompt.authenticate; it runs on the main executor
     * passed in startAuthenticate.
     */
    @TargetApi(Build.VERSION_CODES.P)
    private BiometricPrompt.AuthenticationCallback getAuthenticationCallback() {
        return new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                String METHOD_NAME = LocalFailCountContext.decode("");
                OnePassLogger.d(CLASS_NAME, METHOD_NAME, KeyInfoColumns.decode(""));

                // biometricprompt error code
                // 1 : ERROR_HW_UNAVAILABLE
                //     : 생체 인식 기능이 현재 사용 불가능하다. 나중에 다시 시도하면 됩니다.

                // 7 : ERROR_LOCKOUT
                //     : 시도 횟수가 초과되어 일시적으로 잠금되었다. 잠시 후에 다시 시도하세요.

                // 8 : ERROR_VENDOR
                //     : 복구할 수 없는 생체 인식 오류가 발생한 것입니다. 대신 PIN, 패턴 또는 암호를 사용하세요.

                // 9 : ERROR_LOCKOUT_PERMANENT
                //    : 너무 많은 시도 횟수로 인해 로그인 방법이 사용되지 않는다. PIN, 패턴 또는 암호를 대신 사용하십시오.

                // 10 : ERROR_USER_CANCELED
                //    : 사용자가 버튼을 클릭하여 동작을 취소했습니다.
                OnePassLogger.i(CLASS_NAME, METHOD_NAME, KeyInfoColumns.decode("") + errorCode);
                OnePassLogger.i(CLASS_NAME, METHOD_NAME, KeyInfoColumns.decode("") + errString);
                // Maps prompt errors to result codes. TIMEOUT (3) and USER_CANCELED (10) go to
                // onCancel, giving code 1. LOCKOUT (7) or LOCKOUT_PERMANENT (9) with no failed
                // attempts yet goes to onLockout (243), and with earlier failures gives -1. Every
                // other code becomes 2000 + code, e.g. HW_UNAVAILABLE 1 gives 2001.
                if (errorCode != BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT) {
                    if ((errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT
                            || errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT)) {
                        // A zero count means the sensor was already locked before any attempt in
                        // this prompt, while a positive count means the attempts made here caused
                        // the lockout.
                        if (mAuthFailCount <= 0) {
                            onLockout();
                        } else {
                            if (mAuthFailCount > 0) {
                                returnResultWithCode(-1);
                            } else {
                                // 키체인 실패 처리
                                returnResultWithCode(BIOMETRICPROMPT_ERRORCODE + errorCode);
                            }
                        }
                    } else if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED) {
                        // Back Key, 닫기 버튼 클릭한 경우 캔슬 처리
                        onCancel();
                    } else {
                        // 키체인 실패 처리
                        returnResultWithCode(BIOMETRICPROMPT_ERRORCODE + errorCode);
                    }
                } else {
                    // 3 : 캔슬 처리
                    onCancel();
                }

                OnePassLogger.d(CLASS_NAME, METHOD_NAME, KeyInfoColumns.decode(""));
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                // Only counts; the prompt stays open for another try, and the count matters only
                // if a lockout error follows.
                mAuthFailCount++;
                String METHOD_NAME = LocalFailCountContext.decode("");
                OnePassLogger.d(CLASS_NAME, METHOD_NAME, KeyInfoColumns.decode(""));
                OnePassLogger.d(CLASS_NAME, METHOD_NAME, KeyInfoColumns.decode(""));
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                super.onAuthenticationHelp(helpCode, helpString);
                String METHOD_NAME = LocalFailCountContext.decode("");
                OnePassLogger.d(CLASS_NAME, METHOD_NAME, KeyInfoColumns.decode(""));

                OnePassLogger.i(CLASS_NAME, METHOD_NAME, KeyInfoColumns.decode("") + helpCode);
                OnePassLogger.i(CLASS_NAME, METHOD_NAME, KeyInfoColumns.decode("") + helpString);
                OnePassLogger.d(CLASS_NAME, METHOD_NAME, KeyInfoColumns.decode(""));
            }


            @Override
            public void onAuthenticationSucceeded(final BiometricPrompt.AuthenticationResult result) {
                String METHOD_NAME = KeyInfoColumns.decode("");
                OnePassLogger.d(CLASS_NAME, METHOD_NAME, LocalFailCountContext.decode(""));
                Intent intent = null;

                byte[] dummy = new byte[16];

                mEncryptedMessage = dummy;

                // currentRequest can only be 1 or 2 here, because authentication starts only from
                // those cases in doProcess.
                if (currentRequest != -1) {
                    intent = new Intent();
                    Bundle result1 = new Bundle();
                    result1.putInt("resultCode", 0);
                    result1.putByteArray(KeyInfoColumns.decode(""), mEncryptedMessage);
                    intent.putExtra("data", result1);
                    setResult(ASMProcessorActivity.DIALOG_RESULT, intent);

                    doFinish(intent);
                }

                OnePassLogger.d(CLASS_NAME, LocalFailCountContext.decode(""), KeyInfoColumns.decode(""));
            }

        };
    }

    /**
     * Prefers the cancel label configured through OMSFingerPrintManager and falls back to a
     * packaged string resource when it is null or empty.
     */
    private String getCancelStr(Context c) {
        String retString = OMSFingerPrintManager.GetBiometricCancel();
        if (retString == null || retString.equals(""))
            retString = c.getResources().getString(getResourceId(KeyInfoColumns.decode(""), CipherKey2.decode("")));

        return retString;
    }

    /**
     * Same fallback rule as getCancelStr, applied to the description text.
     */
    private String getDescStr(Context c) {
        String retString = OMSFingerPrintManager.GetBiometricDescription();
        if (retString == null || retString.equals(""))
            retString = c.getResources().getString(getResourceId(KeyInfoColumns.decode(""), CipherKey2.decode("")));

        return retString;
    }

    /**
     * Unlike the other label getters, this falls back only on null, so an empty subtitle from
     * OMSFingerPrintManager is passed to the builder as is.
     */
    private String getSubTitleStr(Context c) {
        String retString = OMSFingerPrintManager.GetBiometricSubTitle();
        if (retString == null)
            retString = c.getResources().getString(getResourceId(CipherKey2.decode(""), KeyInfoColumns.decode("")));

        return retString;
    }

    /**
     * Same null-or-empty fallback as getCancelStr, applied to the title.
     */
    private String getTitleStr(Context c) {
        String retString = OMSFingerPrintManager.GetBiometricTitle();
        if (retString == null || retString.equals(""))
            retString = c.getResources().getString(getResourceId(CipherKey2.decode(""), KeyInfoColumns.decode("")));

        return retString;
    }

    /**
     * BiometricPrompt exists from API 28 (P); startAuthenticate applies the same version check.
     */
    public static boolean isBiometricPromptEnabled() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P);
    }

    /**
     * True only when at least one fingerprint is enrolled; onCreate checks this after hardware
     * detection.
     */
    public static boolean isFingerprintAvailable(Context ctx) {
        String METHOD_NAME = KeyInfoColumns.decode("");
        OnePassLogger.d(CLASS_NAME, METHOD_NAME, CipherKey2.decode(""));
        FingerprintManagerCompat helper = FingerprintManagerCompat.from(ctx);

        OnePassLogger.d(CLASS_NAME, METHOD_NAME, CipherKey2.decode(""));
        return helper.hasEnrolledFingerprints();
    }

    /**
     * Reports whether fingerprint hardware is present, whether or not any fingerprint is enrolled.
     */
    public static boolean isHardwareSupported(Context ctx) {
        String METHOD_NAME = KeyInfoColumns.decode("");
        OnePassLogger.d(CLASS_NAME, METHOD_NAME, CipherKey2.decode(""));
        FingerprintManagerCompat helper = FingerprintManagerCompat.from(ctx);

        OnePassLogger.d(CLASS_NAME, METHOD_NAME, CipherKey2.decode(""));
        return helper.isHardwareDetected();
    }

    /**
     * Checks a single runtime permission through ContextCompat and maps anything other than
     * PERMISSION_GRANTED to false.
     */
    public static boolean isPermissionGranted(Context ctx) {
        if (ContextCompat.checkSelfPermission(ctx, KeyInfoColumns.decode("")) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    private boolean isSupportBiometricPrompt() {
        String METHOD_NAME = CipherKey2.decode("");
        OnePassLogger.d(CLASS_NAME, KeyInfoColumns.decode(""), CipherKey2.decode(""));

        // A system feature lookup through PackageManager; this is the first gate in onCreate, and
        // failing it gives resultCode -1.
        if (getPackageManager().hasSystemFeature(KeyInfoColumns.decode(""))) {
            OnePassLogger.i(CLASS_NAME, METHOD_NAME, KeyInfoColumns.decode(""));

            OnePassLogger.d(CLASS_NAME, METHOD_NAME, KeyInfoColumns.decode(""));
            return true;
        }

        OnePassLogger.d(CLASS_NAME, METHOD_NAME, KeyInfoColumns.decode(""));
        return false;
    }

    /**
     * 상태바/내비게이션 바 표시 방식 설정
     */
    private void setLightNavigationBar() {
        // On API 27 (O_MR1) and later, one of two system UI visibility values is chosen by
        // OnePassManager.GetLightStatusBar(). Older versions set translucent navigation instead,
        // and both older branches apply the same flag.
        View decor = getWindow().getDecorView();
        Window window = getWindow();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1){
            if (OnePassManager.GetLightStatusBar()) {
                // 라이트
                decor.setSystemUiVisibility(-2147475440);
            }
            else {
                // 다크
                decor.setSystemUiVisibility(-2147483632);
            }
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1 ) {
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        } else {
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    /**
     * Below API 28 nothing is shown and no result is sent from here. On 28 and later the prompt is
     * built with the configured labels, and its negative button reports a cancel.
     */
    private void startAuthenticate() {
        String METHOD_NAME = CipherKey2.decode("");
        OnePassLogger.d(CLASS_NAME, METHOD_NAME, KeyInfoColumns.decode(""));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            mBiometricPrompt = new BiometricPrompt.Builder(this)
                    .setDescription(getDescStr(this))
                    .setTitle(getTitleStr(this))
                    .setSubtitle(getSubTitleStr(this))
                    .setNegativeButton(getCancelStr(this), this.getMainExecutor(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            OnePassLogger.i(CLASS_NAME, AuthKeyNames.decode(""), CipherKey1.decode(""));
                            onCancel();
                        }
                    })
                    .build();

            // The signal stays local, so this class has no handle for cancelling the prompt later;
            // it ends only through the callback or the activity's own result paths.
            CancellationSignal cancellationSignal = new CancellationSignal();
            BiometricPrompt.AuthenticationCallback authenticationCallback = getAuthenticationCallback();
            OnePassLogger.i(CLASS_NAME, CipherKey2.decode(""), KeyInfoColumns.decode(""));

            // The empty AAID path uses the FingerKeyChainRSA signature, matching startAuth, which
            // skips readyToSign for that case; any other AAID uses FingerKeyChain after
            // readyToSign.
            if (mAAID.equals(""))
                mBiometricPrompt.
                    authenticate(new BiometricPrompt.CryptoObject(FingerKeyChainRSA.getInstance().getSignature()),
                    cancellationSignal,
                    getMainExecutor(),
                    authenticationCallback);
            else
                mBiometricPrompt.
                        authenticate(new BiometricPrompt.CryptoObject(FingerKeyChain.getInstance().getSignature()),
                                cancellationSignal,
                                getMainExecutor(),
                                authenticationCallback);
        }

        OnePassLogger.d(CLASS_NAME, METHOD_NAME, KeyInfoColumns.decode(""));
    }

    /**
     * Resolves a resource by name and type in this app's package; getIdentifier returns 0 when no
     * such resource exists.
     */
    @Override
    public int getResourceId(String defType, String resourceName){
        return getResources().getIdentifier(resourceName, defType, getPackageName());
    }

    /**
     * Skips super, so the back key neither finishes the activity nor sends a result from here.
     */
    @Override
    public void onBackPressed() {
        String METHOD_NAME = KeyInfoColumns.decode("");
        OnePassLogger.d(CLASS_NAME, METHOD_NAME, CipherKey2.decode(""));

        // 아무처리 안함.

        OnePassLogger.d(CLASS_NAME, METHOD_NAME, CipherKey2.decode(""));
    }

    /**
     * 캔슬
     */
    public void onCancel() {
        // Code 1 is the shared cancel result, used for the negative button, timeout, user cancel,
        // pause and configuration change.
        returnResultWithCode(1);
    }


    /**
     * Any configuration change delivered here, such as a rotation, ends the flow as a cancel
     * rather than re-creating the prompt.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String METHOD_NAME = KeyInfoColumns.decode("");
        OnePassLogger.d(CLASS_NAME, METHOD_NAME, CipherKey2.decode(""));
        onCancel();
        OnePassLogger.d(CLASS_NAME, METHOD_NAME, CipherKey2.decode(""));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the extras must be read before the checks, because each failed check
        // returns -1 through doFinish, which needs mResultReceiver.
        super.onCreate(savedInstanceState);
        String METHOD_NAME = CipherKey2.decode("");
        OnePassLogger.d(CLASS_NAME, METHOD_NAME, KeyInfoColumns.decode(""));

        setContentView(this.getResourceId(CipherKey2.decode(""), KeyInfoColumns.decode("")));
        // 요청값(req) 가져옴
        currentRequest = getIntent().getIntExtra("req", -1);

        // May be null when the extra is missing; it is used only when the AAID is non-empty.
        mKeyId = getIntent().getByteArrayExtra("keyId");

        mResultReceiver = getIntent().getParcelableExtra("receiver");
        // Later compared with "" in startAuth and startAuthenticate, so the launching intent is
        // expected to supply it.
        mAAID = getIntent().getStringExtra("aaid");

        // Ensures the lockout branch in the callback sees only failures from this prompt.
        mAuthFailCount = 0;

        // 기능 지원 확인
        if (!isSupportBiometricPrompt()) {
            OnePassLogger.w(CLASS_NAME, METHOD_NAME, KeyInfoColumns.decode(""));
            OnePassLogger.d(CLASS_NAME, METHOD_NAME, KeyInfoColumns.decode(""));
            returnResultWithCode(-1);
            return;
        }

        // Hardware 확인
        if (!isHardwareSupported(this)) {
            OnePassLogger.w(CLASS_NAME, METHOD_NAME, KeyInfoColumns.decode(""));
            OnePassLogger.d(CLASS_NAME, METHOD_NAME, KeyInfoColumns.decode(""));
            returnResultWithCode(-1);
            return;
        }

        // 지문 미등록 상태 확인
        if (!isFingerprintAvailable(this)) {
            OnePassLogger.w(CLASS_NAME, METHOD_NAME, KeyInfoColumns.decode(""));
            OnePassLogger.d(CLASS_NAME, METHOD_NAME, KeyInfoColumns.decode(""));
            returnResultWithCode(-1);
            return;
        }

        // Reached only after all three checks pass; doProcess may finish the activity at once for
        // request 3.
        doProcess();

        OnePassLogger.d(CLASS_NAME, METHOD_NAME, KeyInfoColumns.decode(""));
    }

    /**
     * Sends resultCode 243 without calling setResult, unlike returnResultWithCode, so only the
     * receiver gets this code.
     */
    public void onLockout() {
        String METHOD_NAME = KeyInfoColumns.decode("");
        OnePassLogger.d(CLASS_NAME, METHOD_NAME, CipherKey2.decode(""));

        Intent intent = new Intent();
        Bundle result = new Bundle();
        result.putInt("resultCode", 243);
        intent.putExtra("data", result);

        doFinish(intent);

        OnePassLogger.d(CLASS_NAME, METHOD_NAME, CipherKey2.decode(""));
    }

    /**
     * Calls super first, then cancels. After doFinish has run, the cleared receiver makes this a
     * no-op for delivery; before that, leaving the activity ends the flow with code 1.
     */
    @Override
    protected void onPause() {
        super.onPause();

        String METHOD_NAME = KeyInfoColumns.decode("");
        OnePassLogger.d(CLASS_NAME, METHOD_NAME, CipherKey2.decode(""));
        onCancel();
        OnePassLogger.d(CLASS_NAME, METHOD_NAME, CipherKey2.decode(""));
    }

    /**
     * Code 4 here matches the code startAuth returns for a TlvException with code 247.
     */
    public void passWrapkeyError() {
        returnResultWithCode(4);
    }

    /**
     * Shorthand that sends no "resultMsg" entry.
     */
    public void returnResultWithCode(int resultCode) {
        returnResultWithCode(resultCode, null);
    }

    public void returnResultWithCode(int resultCode, String resultMsg) {
        String METHOD_NAME = KeyInfoColumns.decode("");
        OnePassLogger.d(CLASS_NAME, METHOD_NAME, CipherKey2.decode(""));

        Intent intent = null;

        intent = new Intent();
        Bundle result = new Bundle();
        result.putInt("resultCode", resultCode);
        // The message key is added only when non-null, so the caller must treat "resultMsg" as
        // optional.
        if (resultMsg != null) {
            result.putString("resultMsg", resultMsg);
        }
        intent.putExtra("data", result);
        // The result is stored on the activity and also delivered through the receiver in
        // doFinish.
        setResult(ASMProcessorActivity.DIALOG_RESULT, intent);

        doFinish(intent);

        OnePassLogger.d(CLASS_NAME, METHOD_NAME, CipherKey2.decode(""));
    }

    /**
     * With a non-empty AAID, readyToSign(mKeyId) must succeed before the prompt is built. A
     * TlvException from either step is turned into a result instead of showing the prompt.
     */
    public void startAuth() {
        String METHOD_NAME = KeyInfoColumns.decode("");
        OnePassLogger.d(CLASS_NAME, METHOD_NAME, CipherKey2.decode(""));

        try {
            if (!mAAID.equals(""))
                FingerKeyChain.getInstance().readyToSign(this.mKeyId);

            // 지문인식 시작
            OnePassLogger.i(CLASS_NAME, KeyInfoColumns.decode(""), CipherKey2.decode(""));

            startAuthenticate();
            // Skipped when an exception is thrown, since the catch block has already finished the
            // activity through returnResultWithCode.
            isShow = true;

        } catch(TlvException e) {
            int errCode = e.getErrorCode();
            // Error 248 becomes -1 and 247 becomes 4 with the message, e.g. a TlvException with
            // code 247 gives resultCode 4 plus "resultMsg". Every other code, including 246 and
            // 245, is passed through unchanged with its message.
            if (errCode == 248) {
                returnResultWithCode(-1);
            } else if (errCode == 247) {
                returnResultWithCode(4, e.getMessage());
            } else if (errCode == 246 || errCode == 245) {
                returnResultWithCode(errCode, e.getMessage());
            } else {
                returnResultWithCode(errCode, e.getMessage());
            }
        }

        OnePassLogger.d(CLASS_NAME, METHOD_NAME, CipherKey2.decode(""));
    }
}
