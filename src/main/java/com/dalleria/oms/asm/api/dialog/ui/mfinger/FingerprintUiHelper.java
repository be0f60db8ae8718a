/*
 * Bridges the platform fingerprint authentication callbacks to an on-screen prompt and to a
 * caller-supplied Callback. startListening creates a CancellationSignal and registers this object
 * with FingerprintManager.authenticate. The system then calls the succeeded, failed, help and
 * error methods here, which update the icon, texts and error icon, and then forward an outcome to
 * the Callback, either directly or after a delay on mUiHandler. Failed matches and help messages
 * show a recoverable error that mResetErrorTextRunnable later clears, while terminal errors are
 * mapped to lockout, cancel or a shifted error code. stopListening sets mSelfCancelled so that
 * later system callbacks are ignored, and release drops the views, context and callback before
 * cancelling.
 */
package com.dalleria.oms.asm.api.dialog.ui.mfinger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalleria.common.OPHandler;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.OMSFingerPrintManager;
import com.dalleria.oms.asm.FieldSeparators;
import com.dalleria.oms.asm.context.FailAuthContext;
import com.dalleria.oms.asm.store.AsmLogStrings;
import com.dalleria.oms.bioserver.context.RequestContext;
import com.dalleria.oms.callback.IOnePassFingerPrintErrorMessageCallback;

/**
 * 지문 인증 콜백을 받아 아이콘과 텍스트를 갱신하고, 결과를 {@link Callback} 으로 전달한다.
 */
@SuppressLint("NewApi")
public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

	/**
	 * Tag passed to every log call in this class.
	 */
	private static final String CLASS_NAME = "FingerprintUiHelper";

	/**
	 * Wait before a failed-match or help message is replaced by the hint texts, and before a
	 * terminal error code is forwarded when the prompt is not marked on screen.
	 */
	private static final long ERROR_TIMEOUT_MILLIS = 1600;
	/**
	 * Success delay used only when the configured post-delay is negative.
	 */
	private static final long SUCCESS_DELAY_MILLIS = 1300;

	private FingerprintManager			mFingerprintManager;
	private ImageView					mIcon;
	private ImageView					mIvErrorIcon;
	private TextView					mDescTextView;
	private TextView					mErrorTextView;
	private Callback					mCallback;
	private CancellationSignal			mCancellationSignal;
	private Context 					mContext;

	/**
	 * Set by stopListening just before cancelling and cleared by startListening; while true, all
	 * four system callbacks return early, so nothing reported after our own cancel reaches the
	 * Callback or the views.
	 */
	private boolean mSelfCancelled;

	/**
	 * Set to true by a FINGERPRINT_ERROR_LOCKOUT error and never reset in this class; while true,
	 * showError picks the over-try icon instead of the fail icon.
	 */
	private boolean mTryOver = false;
	/**
	 * Holds the drawable started by startIconAnimation so that stopIconAnimation can stop it; null
	 * when the current icon is not an AnimationDrawable.
	 */
	private AnimationDrawable mIconAniDrawale = null;

	/**
	 * All delayed work runs through this one handler, so removeCallbacksAndMessages(null) drops
	 * pending resets, delayed error reports and delayed success reports together.
	 */
	private OPHandler					mUiHandler = new OPHandler();

	/**
	 * When true, terminal errors are forwarded with no delay.
	 */
	private boolean 					mIsOnScreen = false;
	/**
	 * Counts onAuthenticationFailed calls over this helper's life; zero versus positive decides
	 * whether a lockout is reported as a lockout or as a try-over.
	 */
	private int 						mAuthFailCount = 0;

	/**
	 * Disabled when a terminal error arrives; only mResetErrorTextRunnable enables it again.
	 */
	private View 						mCancelButton;

	/**
	 * Constructor for {@link FingerprintUiHelper}.
	 */
	public FingerprintUiHelper(FingerprintManager fingerprintManager,
                               ImageView icon, TextView descTextView, TextView errorTextView, ImageView ivErrorIcon, View cancel,
                               Callback callback, Context mContext) {

		OnePassLogger.d(CLASS_NAME, "FingerprintUiHelper", FieldSeparators.decode(""));
		
		mFingerprintManager = fingerprintManager;
		mIcon = icon;
		mDescTextView = descTextView;
		mErrorTextView = errorTextView;
		mCallback = callback;
		this.mContext = mContext;
		this.mIvErrorIcon = ivErrorIcon;

		this.mAuthFailCount = 0;

		this.mCancelButton = cancel;


		//텍스트뷰 기본값 설정
		errorTextView.setTextColor(FingerPrintInterfaceUI.GetHintColor(mContext));
		// Initial state uses the plain hint and title strings, while the reset runnable later uses
		// the Fail variants.
		errorTextView.setText(FingerPrintInterfaceUI.GetHintStr(mContext));

		descTextView.setTextColor(FingerPrintInterfaceUI.GetTitleColor(mContext));
		descTextView.setText(FingerPrintInterfaceUI.GetTitleStr(mContext));

		if (mIvErrorIcon != null)
		{
			// The error icon id is kept in OMSFingerPrintManager; while it is zero it is looked up
			// by name here and stored, so later helpers reuse the stored id.
			if (OMSFingerPrintManager.GetErrorIconResId() == 0)
				OMSFingerPrintManager.SetErrorIconResId(
						getResourceId(AsmLogStrings.decode(""), FieldSeparators.decode("") ));

			mIvErrorIcon.setImageResource(OMSFingerPrintManager.GetErrorIconResId());
			// Starts hidden; showError makes it visible.
			showErrorIcon(false);
		}

		OnePassLogger.d(CLASS_NAME, "FingerprintUiHelper", AsmLogStrings.decode(""));
	}

	/**
	 * 지문 인식 성공
	 */
	private void doAuthenticated()
	{
		OnePassLogger.d(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode(""));

		if (mCallback != null) {
			mCallback.onAuthenticated();
		}
	}

	/**
	 * 취소
	 */
	private void doCancel()
	{
		OnePassLogger.d(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode(""));

		if (mCallback != null) {
			mCallback.onCancel();
		}
	}

	/**
	 * 지문 에러 코드 전파
	 * @param errorCode
	 */
	private void doError(int errorCode)
	{
		OnePassLogger.d(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode(""));

		if (mCallback != null) {
			mCallback.onError(errorCode);
		}
	}

	/**
	 * 오버 트라이
	 */
	private void doLockout()
	{
		OnePassLogger.d(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode(""));

		if (mCallback != null) {
			mCallback.onLockout();
		}
	}


	/**
	 * Returns 0 after setOnScreen(true), otherwise 1600 ms; used only to delay the forwarding of
	 * terminal errors in onAuthenticationError.
	 */
	private long getErrorTimeoutMillis()
	{
		if (mIsOnScreen)
			return 0;

		return ERROR_TIMEOUT_MILLIS;
	}




	/**
	 * 시스템 에러 코드를 Callback 으로 전달한다.
	 */
	private void sendErrorCode (int errorCode)
	{
		// Lockout or permanent lockout with no failed match so far goes to onLockout, and after at
		// least one failure it goes to onError(-1); user cancel goes to onCancel; any other code
		// goes to onError shifted by 2000, so a code of 3 becomes 2003.
		if ( (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT || errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT) && mAuthFailCount <= 0 )
			doLockout();
		else if ( (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT || errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT) && mAuthFailCount > 0)
			doError(-1); // try over
		else if (errorCode == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED)
			doCancel();
		else
			doError(errorCode + 2000); // system api error -> 2xxx
	}

	/**
	 * 지문 스캐너 사용 가능 여부 획득
	 * 
	 */
	public boolean isFingerprintAuthAvailable()
	{
		// With no manager the scanner counts as unavailable, and startListening then does nothing.
		if (mFingerprintManager == null)
			return false;

		// Needs both detected hardware and at least one enrolled fingerprint.
		return mFingerprintManager.isHardwareDetected() 
				&& mFingerprintManager.hasEnrolledFingerprints();
	}


	private void setIconResource(int resId)
	{
		// The one-argument form always restarts the icon animation after changing the image.
		setIconResource(resId, true);
	}
	

	public void startIconAnimation()
	{
		OnePassLogger.i(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode(""));


		// Animation is switched on or off globally; when it is off, neither start nor stop touches
		// the drawable.
		if (!OMSFingerPrintManager.IsUseAniGIF())
		{
			OnePassLogger.i(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode(""));
			return;
		}

		if (mIcon == null)
		{
			OnePassLogger.e(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode(""));
			return;
		}

		Drawable d = mIcon.getDrawable();

		if (d == null)
		{
			OnePassLogger.e(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode(""));
			return;
		}

		OnePassLogger.i(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode("") +
				d.toString());

		// Only an AnimationDrawable can be started; any other drawable clears the reference, so a
		// later stop has nothing to stop.
		if (d instanceof AnimationDrawable)
		{

			// Start the animation.
			mIconAniDrawale = (AnimationDrawable) d;
			mIconAniDrawale.start();
		}
		else
		{
			OnePassLogger.i(CLASS_NAME, FieldSeparators.decode(""),  AsmLogStrings.decode(""));
			mIconAniDrawale = null;
		}

		OnePassLogger.i(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode(""));
	}

	public void stopIconAnimation()
	{
		OnePassLogger.i(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode(""));

		if (!OMSFingerPrintManager.IsUseAniGIF())
		{
			OnePassLogger.i(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode(""));
			return;
		}

		// Stopping also forgets the drawable, so a second call does nothing.
		if (mIconAniDrawale != null)
		{
			mIconAniDrawale.stop();
			mIconAniDrawale = null;
		}
	}

	/**
	 * 아이콘을 변경한다.
	 * @param resId
	 * @param animation
	 */
	private void setIconResource(int resId, boolean animation)
	{

		// The running drawable is stopped before the image is replaced, so the old animation does
		// not keep running.
		stopIconAnimation();

		if (mIcon == null)
		{
			OnePassLogger.e(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode(""));
			return;
		}

		mIcon.setImageResource(resId);

		// startListening passes false, so the first hint icon stays still.
		if (animation == false)
			return;

		startIconAnimation();
	}

	/**
	 * 오류 화면 표시한다.
	 * @param error
	 */
	private void showError(CharSequence error, Boolean Show_Err_Img)
	{
		OnePassLogger.d(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode(""));
		OnePassLogger.i(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode("") + error);

		if (mContext != null)
		{

			// The error icon shows only if OMSFingerPrintManager also allows it (see
			// showErrorIcon).
			showErrorIcon(true);

			// After a lockout the over-try icon is used for every later error.
			if (mTryOver)
			{
				setIconResource(FingerPrintInterfaceUI.GetOverTryIconResId(mContext));
			}
			else
			{
				setIconResource(FingerPrintInterfaceUI.GetFailIconResId(mContext));
			}

			if (mErrorTextView != null)
			{
				mErrorTextView.setText(error);
				mErrorTextView.setTextColor(FingerPrintInterfaceUI.GetFailColor(mContext));
			}
			else
				OnePassLogger.e(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode(""));

			if (mDescTextView != null)
			{
				mDescTextView.setText(FingerPrintInterfaceUI.GetTitleStr(mContext));
				mDescTextView.setTextColor(FingerPrintInterfaceUI.GetTitleColor(mContext));
			}
			else
				OnePassLogger.e(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode(""));
		}

		if (mUiHandler != null)
		{
			// A false flag (failed match or help) marks the error as recoverable and schedules the
			// reset after 1600 ms; true (terminal error) cancels every pending handler task,
			// including earlier resets, so the error stays. onAuthenticationError posts its
			// delayed report only after this call, so that report survives the clearing.
			if (Show_Err_Img == false)
				mUiHandler.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
			else
				mUiHandler.removeCallbacksAndMessages(null);
		}
		else
			OnePassLogger.e(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode(""));

		OnePassLogger.d(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode(""));
	}


	/**
	 * 함수 명 : showErrorIcon
	 * 설명 : 오류 아이콘 표시 여부
	 * @param isShow : 화면에 오류 아이콘 표시 시, true를 설정.  비표시 시 false
	 */
	private void showErrorIcon(boolean isShow)
	{
		if (mIvErrorIcon != null)
		{
			// Visible only when the global setting and the request are both true; otherwise
			// INVISIBLE, which keeps the icon's layout space.
			if (OMSFingerPrintManager.IsShowErrorIcon() && isShow)
			{
				mIvErrorIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				mIvErrorIcon.setVisibility(View.INVISIBLE);
			}
		}
	}


	/**
	 * 오류 표시 후 안내 화면으로 되돌린다.
	 */
	private Runnable mResetErrorTextRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), RequestContext.decode(""));

			// After release the context is null and the reset does nothing.
			if (mContext == null)
			{
				OnePassLogger.i(CLASS_NAME, FailAuthContext.decodeString(""), RequestContext.decode(""));
				return;
			}

			// Re-enables the cancel button that onAuthenticationError disabled.
			if (mCancelButton != null)
				mCancelButton.setEnabled(true);

			showErrorIcon(false);

			// Goes back to the hint icon with animation restarted.
			setIconResource(FingerPrintInterfaceUI.GetHintIconResId(mContext));

			if (mErrorTextView != null)
			{
				// Uses the Fail variants of the hint and title strings, not the ones the
				// constructor set.
				mErrorTextView.setText(FingerPrintInterfaceUI.GetHintStrFail(mContext));
				mErrorTextView.setTextColor(FingerPrintInterfaceUI.GetHintColor(mContext));
			}
			else
				OnePassLogger.e(CLASS_NAME, FailAuthContext.decodeString(""), RequestContext.decode(""));

			if (mDescTextView != null)
			{
				mDescTextView.setText(FingerPrintInterfaceUI.GetTitleStrFail(mContext));
				mDescTextView.setTextColor(FingerPrintInterfaceUI.GetTitleColor(mContext));
			}
			else
				OnePassLogger.e(CLASS_NAME, FailAuthContext.decodeString(""), RequestContext.decode(""));

			OnePassLogger.d(CLASS_NAME, FailAuthContext.decodeString(""), RequestContext.decode(""));
		}
	};

	/**
	 * 지문 인식 처리 은 다음과 같다.
	 * 1. doAuthenticated : 지문 인식 성공
	 * 2. doCancel : 취소
	 * 3. doError : 지문 에러 코드 전파
	 * 4. doLockout : 오버 트라이
	 * 
	 * FingerprintManager CallBack
	 */
	public interface Callback
	{
		/**
		 * 스캐너 스캔 성공
		 * 지연 설정 시 성공 아이콘을 지정한 후 일정시간 지연한 후 호출된다.
		 */
		void onAuthenticated();

		/**
		 * 에러
		 * 
		 * FingerPrintInterfaceUI.getFingerPrintInterfaceErrStr
		 */
		void onError(int newErrCode);

		/**
		 * 너무 많은 시도 가 이루어졌을 시 호출
		 */
		void onLockout();

		/**
		 * 사용자 취소(에러 코드 10) 시 호출
		 */
		void onCancel();

	}
	
	/**
	 * 함수 명 : getResourceId
	 * 설명 : 리소스 id 가져오기
	 * @param Type : 리소스 타입
	 * @param ResName : 리소스 이름
	 * @return	리소스의 아이디 없는 경우 0
	 */
	public int getResourceId (String Type, String ResName)
	{
		// getIdentifier returns 0 when no resource matches, which leaves the shared error icon id
		// unset.
		return mContext.getResources().getIdentifier(ResName, Type, mContext.getPackageName());
	}



	@Override
	public void onAuthenticationError(int errorCode, CharSequence errString)
	{
		OnePassLogger.d(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode(""));

		// System error text is turned into the display string through FingerPrintInterfaceUI.
		String newStr = FingerPrintInterfaceUI.getFingerPrintInterfaceErrStr(errorCode, errString.toString());

		OnePassLogger.i(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode("") + newStr);
		OnePassLogger.i(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode("") + errorCode);

		// Errors arriving after stopListening, including the one caused by our own cancel, are
		// dropped here.
		if (mSelfCancelled) {
			OnePassLogger.i(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode("") + mSelfCancelled);
			return;
		}

		if (mCancelButton != null)
			mCancelButton.setEnabled(false);

		// Only the temporary lockout sets mTryOver; a permanent lockout keeps the fail icon.
		if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT)
			mTryOver = true;

		IOnePassFingerPrintErrorMessageCallback msgCallback = OMSFingerPrintManager.GetErrorMessageCallback();

		if (msgCallback != null)
		{
			OnePassLogger.i(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode(""));

			int newErrCode = errorCode;

			// The message callback receives 243 for a lockout with no prior failed match and 241
			// for a lockout after failures; every other code passes unchanged.
			if ( (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
					|| errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT)
					&& mAuthFailCount <= 0 )
				newErrCode = 243;
			else if ( (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
					|| errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT)
					&& mAuthFailCount > 0)
				newErrCode = 241;

			// The message callback may supply its own text, and it also receives the failure
			// count.
			String msg = msgCallback.onAuthenticationError(newErrCode, newStr, mAuthFailCount);
			// Shown as terminal, which clears any pending reset so this message stays on screen.
			showError(msg, true);
		}
		else
			showError(newStr, true);

		// Copied into a final local so the posted runnable can read it.
		final int reportedErrorCode = errorCode;
		// 0 when on screen, otherwise 1600 ms, so an off-screen prompt shows the error before the
		// Callback is told.
		long delayTime = getErrorTimeoutMillis();
		// 지연 후 에러 코드를 Callback 으로 전달한다.
		mUiHandler.postDelayed(new Runnable() {
			@Override public void run()
			{
				sendErrorCode(reportedErrorCode);
			}
		}, delayTime);



		OnePassLogger.d(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode(""));
	}


	/**
	 * 지문 매칭 오류에 대한 처리이다.
	 * 실패 횟수를 누적하고 오류 화면을 표시한다.
	 */

	@Override
	public void onAuthenticationFailed()
	{
		OnePassLogger.d(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode(""));

		// Matches that arrive after stopListening are ignored and are not counted.
		if (mSelfCancelled) {
			OnePassLogger.i(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode("") + mSelfCancelled);
			return;
		}

		// 실패 횟수 누적

		mAuthFailCount += 1;

		// Notifies the cancel handler registered with OMSFingerPrintManager, if there is one, with
		// message code 1.
		if (OMSFingerPrintManager.GetCancelHandler() != null)
			OMSFingerPrintManager.GetCancelHandler().sendEmptyMessage(1);


		// Recoverable: the fail text is shown and the hint screen comes back after 1600 ms.
		showError(FingerPrintInterfaceUI.GetFailStr(mContext), false);
		OnePassLogger.d(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode(""));
	}


	/**
	 * 보조 정보 알림
	 *
	 */
	@Override
	public void onAuthenticationHelp(int helpMsgId, CharSequence helpString)
	{
		OnePassLogger.d(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode(""));

		// Help messages use the same string mapping as errors.
		String newStr = FingerPrintInterfaceUI.getFingerPrintInterfaceErrStr(helpMsgId, helpString.toString());

		OnePassLogger.i(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode("") + helpMsgId);
		OnePassLogger.i(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode("") + newStr);

		if (mSelfCancelled) {
			OnePassLogger.i(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode("") + mSelfCancelled);
			return;
		}

		// Sends the same message code 1 to the cancel handler as a failed match.
		if (OMSFingerPrintManager.GetCancelHandler() != null)
			OMSFingerPrintManager.GetCancelHandler().sendEmptyMessage(1);

		// Help is shown like a failed match and is reset after the same delay.
		showError(newStr, false);

		OnePassLogger.d(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode(""));
	}


	/**
	 * 지문 매칭 인증 성공
	 */
	@Override
	public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
	{
		OnePassLogger.d(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode(""));

		if (mSelfCancelled) {
			OnePassLogger.i(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode("") + mSelfCancelled);
			return;
		}
			

		// Either show the success icon and text first and report after a delay, or report at once.
		if (OMSFingerPrintManager.IsPostDelayedSuccessStatus())
		{

			long millisecond = OMSFingerPrintManager.GetPostDelayMillis();

			// A negative configured delay falls back to 1300 ms, and zero is posted with no wait.
			if (millisecond < 0)
				millisecond = SUCCESS_DELAY_MILLIS;

			setIconResource(FingerPrintInterfaceUI.GetSuccessIconResId(mContext));

			// Pending resets are cleared so they cannot overwrite the success icon and text during
			// the delay.
			if (mUiHandler != null)
				mUiHandler.removeCallbacksAndMessages(null);

			if (mDescTextView != null)
			{
				mDescTextView.setText(FingerPrintInterfaceUI.GetTitleStr(mContext));
				mDescTextView.setTextColor(FingerPrintInterfaceUI.GetTitleColor(mContext));
			}

			if (mErrorTextView != null)
			{
				mErrorTextView.setTextColor(FingerPrintInterfaceUI.GetSuccessColor(mContext));
				mErrorTextView.setText(FingerPrintInterfaceUI.GetSuccessStr(mContext));
			}

			if (mUiHandler != null)
				mUiHandler.postDelayed(new Runnable() {
					@Override public void run()
					{
						doAuthenticated();
					}
				}, millisecond);
		}
		else
		{
			// Drops pending resets and delayed error reports before success is reported at once.
			if (mUiHandler != null)
				mUiHandler.removeCallbacksAndMessages(null);	  // asap : quick handling

			doAuthenticated();
		}
		OnePassLogger.d(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode(""));
	}

	/**
	 * Starts listening for fingerprint events.
	 *
	 *
	 */
	public void startListening(FingerprintManager.CryptoObject cryptoObject)
	{
		OnePassLogger.d(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode(""));
		if (!isFingerprintAuthAvailable()) {
			
			OnePassLogger.w(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode(""));
			OnePassLogger.d(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode(""));
			return;
		}
		// Each session gets a new signal, since a cancelled CancellationSignal stays cancelled.
		mCancellationSignal = new CancellationSignal();
		// Cleared before authenticate so that callbacks from this session are handled.
		mSelfCancelled = false;
		// A null handler makes the platform deliver callbacks on the main looper.
		mFingerprintManager.authenticate(cryptoObject, mCancellationSignal, 0 /* flags */, this, null);
		// The hint icon stays still until a later icon change restarts the animation.
		setIconResource(FingerPrintInterfaceUI.GetHintIconResId(mContext), false);
		OnePassLogger.d(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode(""));
	}

	/**
	 * Stops listening for fingerprint events.
	 */
	public void stopListening()
	{
		OnePassLogger.d(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode(""));

		// Acts only while a session is active; the flag is set before cancel so the resulting
		// error callback is ignored.
		if (mCancellationSignal != null) {
			mSelfCancelled = true;
			mCancellationSignal.cancel();
			// Cleared so that a second call, such as the one from release, does nothing.
			mCancellationSignal = null;
		}
		OnePassLogger.d(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode(""));
	}
	
	/**
	 * 자원 해제
	 * 
	 *
	 */
	public void release()
	{
		OnePassLogger.d(CLASS_NAME, "release", FieldSeparators.decode(""));

		// Views, context and callback are cleared before the session is cancelled; the self-cancel
		// flag keeps any later system callback from touching them.
		mFingerprintManager = null;
		mCallback = null;

		mResetErrorTextRunnable = null;

		mDescTextView = null;
		mErrorTextView = null;
		mIcon = null;
		mContext = null;

		// 진행 중인 인증을 취소한다.
		stopListening();

		// Drops delayed reports and resets so that nothing scheduled earlier runs after release.
		if (mUiHandler != null)
			mUiHandler.removeCallbacksAndMessages(null);

		OnePassLogger.d(CLASS_NAME, "release", AsmLogStrings.decode(""));
	}


	/**
	 * UI 컨텍스트를 교체한다.
	 * @param _uiContext
	 */
	public void setContext(Context _uiContext)
	{
		OnePassLogger.d(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode(""));
		// Later resource lookups, colors and strings in showError and the reset runnable use this
		// context.
		mContext = _uiContext;
		OnePassLogger.d(CLASS_NAME, FieldSeparators.decode(""), AsmLogStrings.decode(""));
	}


	public void setOnScreen(boolean state)
	{
		// Affects only the delay before terminal errors are forwarded.
		mIsOnScreen = state;
	}
}
