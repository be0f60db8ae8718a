/*
 * Lazily created process-wide singleton that holds the PIN screen's design values as field
 * defaults. Setters exist only for the check and uncheck images, the error icon and the count of
 * tries. The text getters and layout getters take a Context but ignore it and return fixed values.
 * Because every caller reads the same instance, a setter call made by one screen is seen by all
 * later readers.
 */
package com.dalleria.oms;

import android.content.Context;
import android.os.Bundle;

import com.dalleria.oms.asm.api.dialog.ui.pin.NewPinCustomView;

/**
 * The PIN screen's design as its callers read it: the built-in screen, a six-digit PIN, five tries,
 * no texts of its own; the PIN screen sets its images and the count of tries.
 */
public class OMSPinDesign {
    public enum AnimationType {NONE, DOWN_UP, UP_DOWN}

    /**
     * Created on the first getInstance call and kept for the process.
     */
    private static OMSPinDesign sInstance;

    /**
     * Neither custom view is assigned in this class, so both getters return null.
     */
    private NewPinCustomView mAuthCustomView;
    private NewPinCustomView mRegCustomView;
    private int mAuthLayoutResId = 0;
    private int mRegLayoutResId = 0;
    /**
     * Null close images and null MTK params are returned as they are.
     */
    private int[] mCloseResIds = null;
    private int mPinCheckResId = 0;
    private int mPinUncheckResId = 0;
    private int mErrorIconResId = 0;
    private Bundle mMTKParams = null;
    private AnimationType mAnimationType = AnimationType.NONE;

    /**
     * The PIN is six digits long unless this default is changed.
     */
    private int mPinMaxLength = 6;
    private int mPinReuseCount = 0;
    /**
     * The sequential-digit rule and the same-digit rule both use a run length of 3.
     */
    private int mPwSeqLength = 3;
    private int mPwSameLength = 3;
    private int mShowErrorMsgType = 0;
    private int mStandbyTimer = 0;
    /**
     * Five tries by default; setVerifyCount replaces it.
     */
    private int mVerifyCount = 5;

    private boolean mEnableCustomView = false;
    /**
     * The only flag that defaults to true.
     */
    private boolean mCancelFinish = true;
    private boolean mPinConfFinish = false;
    private boolean mPinFailShakeAnimation = false;
    private boolean mReArrangeKeypad = false;
    private boolean mShowErrorIcon = false;
    private boolean mUseConsecutivePin = false;
    private boolean mUseSamePin = false;

    /**
     * Synchronized so that two threads calling at once cannot each build an instance.
     */
    public static synchronized OMSPinDesign getInstance() {
        if (sInstance == null) {
            sInstance = new OMSPinDesign();
        }
        return sInstance;
    }

    public NewPinCustomView getAuthCustomView() {
        return mAuthCustomView;
    }

    public NewPinCustomView getRegCustomView() {
        return mRegCustomView;
    }

    public int getAuthLayoutResId(Context context) {
        return mAuthLayoutResId;
    }

    public int getRegLayoutResId(Context context) {
        return mRegLayoutResId;
    }

    public int[] getCloseResIds() {
        return mCloseResIds;
    }

    public int getPinCheckResId() {
        return mPinCheckResId;
    }

    public void setPinCheckResId(int resId) {
        mPinCheckResId = resId;
    }

    public int getPinUncheckResId() {
        return mPinUncheckResId;
    }

    public void setPinUncheckResId(int resId) {
        mPinUncheckResId = resId;
    }

    /** The image of a PIN place after a wrong PIN: the checked image. */
    public int getPinFailResId() {
        // Shares mPinCheckResId, so setPinCheckResId also changes the failure image.
        return mPinCheckResId;
    }

    public int getErrorIconResId() {
        return mErrorIconResId;
    }

    public void setErrorIconResId(int resId) {
        mErrorIconResId = resId;
    }

    public Bundle getMTKParams() {
        return mMTKParams;
    }

    public AnimationType getAnimationType() {
        return mAnimationType;
    }

    public String getPinInputStr(Context context) {
        return "";
    }

    public String getPinReInputStr(Context context) {
        return "";
    }

    public String getPinFailMsg(Context context) {
        return "";
    }

    /** The wrong-PIN text with the count of wrong tries: the design has no text of its own. */
    public String getPinFailMsgCntStr(int failCount, int verifyCount, Context context) {
        // failCount and verifyCount are ignored; for example, failCount 2 and verifyCount 5 still
        // give getPinFailMsg's text unchanged.
        return getPinFailMsg(context);
    }

    public String getPinMinSizeStr(Context context) {
        return "";
    }

    public String getPinNotSameStr(Context context) {
        return "";
    }

    public String getPinConsecutiveStr(Context context) {
        return "";
    }

    public String getPinSameStr(Context context) {
        return "";
    }

    public String getPinReuseMsg(Context context) {
        return "";
    }

    public int getPinMaxLength() {
        return mPinMaxLength;
    }

    public int getPinReuseCount() {
        return mPinReuseCount;
    }

    public int getPwSeqLength() {
        return mPwSeqLength;
    }

    public int getPwSameLength() {
        return mPwSameLength;
    }

    public int getShowErrorMsgType() {
        return mShowErrorMsgType;
    }

    public int getStandbyTimer() {
        return mStandbyTimer;
    }

    public int getVerifyCount() {
        return mVerifyCount;
    }

    /**
     * No range check is made; 0 or a negative count is stored as given.
     */
    public void setVerifyCount(int count) {
        mVerifyCount = count;
    }

    public boolean isEnableCustomView() {
        return mEnableCustomView;
    }

    public boolean isCancelFinish() {
        return mCancelFinish;
    }

    public boolean isPinConfFinish() {
        return mPinConfFinish;
    }

    public boolean isPinFailShakeAnimation() {
        return mPinFailShakeAnimation;
    }

    public boolean isReArrangeKeypad() {
        return mReArrangeKeypad;
    }

    public boolean isShowErrorIcon() {
        return mShowErrorIcon;
    }

    public boolean isUseConsecutivePin() {
        return mUseConsecutivePin;
    }

    public boolean isUseSamePin() {
        return mUseSamePin;
    }
}
