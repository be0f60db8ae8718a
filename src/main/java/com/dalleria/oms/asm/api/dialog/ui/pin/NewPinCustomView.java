/*
 * A RelativeLayout that collects a PIN through the secure keypad manager m_tkMngr and returns the
 * outcome to a ResultReceiver as a Bundle. process() reads the request mode (1 register, 2
 * authenticate, 100 change) and rebuilds the layout when needed. The public input, done and cancel
 * methods move the dot indicators and pass each encrypted entry to checkPinCode, which applies the
 * design's PIN rules and calls back onSuccess or onError on this same object. onSuccess either
 * asks for a second entry, compares two entries, or checks the PIN against stored data and derives
 * a wrap key. Every result is sent from _doFinish, which is reached only through doFinish;
 * doFinish lets one result through, may play an exit animation first, and then releases keys,
 * text-to-speech and the context.
 */
package com.dalleria.oms.asm.api.dialog.ui.pin;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priretec.fido.sw.asm.api.ASMProcessorActivity;
import com.priretec.fido.error.TlvException;
import com.priretec.fido.v.u.oms_ui;
import com.priretec.fido.v.u.oms_wl;
import com.priretec.fido.crypto.SecureRandomSource;
import com.priretec.fido.v.v.oms_ni;
import com.dalleria.common.OPHandler;
import com.dalleria.common.history.OPHistoryManager;
import com.dalleria.common.listener.IOPAuthnrCancelCallback;
import com.dalleria.common.listener.IOPAuthnrErrorListener;
import com.dalleria.common.listener.IOPAuthnrStatusListener;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.common.ByteUtils;
import com.dalleria.oms.OMSManager;
import com.dalleria.oms.OMSPinDesign;
import com.dalleria.oms.OMSPinManager;
import com.dalleria.oms.asm.command.DeregisterIn;
import com.dalleria.oms.asm.context.LocalFailCountContext;
import com.dalleria.oms.asm.context.LockStatusContext;
import com.dalleria.oms.asm.utility.ASMCheckUtility;
import com.dalleria.oms.asm.utility.ASMUtility;
import com.dalleria.oms.asm.v.oms_mk;
import com.dalleria.oms.auth.e.oms_eb;
import com.dalleria.oms.auth.e.oms_gb;
import com.dalleria.oms.auth.u.oms_fc;
import com.dalleria.oms.auth.utility.crypto.CryptoException;
import com.dalleria.oms.auth.utility.crypto.oms_f;
import com.dalleria.oms.auth.utility.crypto.oms_l;
import com.dalleria.oms.auth.utility.crypto.KeyDeriver;
import com.dalleria.oms.auth.v.oms_fb;
import com.dalleria.oms.bioserver.context.oms_c;
import com.dalleria.oms.validator.IOnePassPinValidateResultCallback;
import com.softsecurity.transkey.TransKeyActivity;
import com.softsecurity.transkey.c_2;
import com.softsecurity.transkey.d_2;
import com.softsecurity.transkey.f_2;
import com.softsecurity.transkey.h_2;
import com.softsecurity.transkey.i;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Implements several listener interfaces so the view itself can be handed to m_tkMngr (as c_2 and
 * as d_2), to the external PIN validator in checkPinCode, and out through getCancelCallback.
 * Touches on the edit text, scroll view and image container are routed to onTouch.
 */
public class NewPinCustomView extends RelativeLayout implements View.OnClickListener, c_2, d_2, IOnePassPinValidateResultCallback, View.OnTouchListener, IOPAuthnrCancelCallback {
    private final String CLASS_NAME;
    private final int LAST_PIN_CODE;
    private final String PRIVATE_CERTIFICATE_PIN_AAID;
    private final String HIDE_EVENT_MSG;
    /**
     * Bundle key under which authCertificatePin returns the decrypted SR; onSuccess reads it back
     * with the same literal.
     */
    public static final String SR = "strSR";
    public static final String HASH_DATA = "hashData";
    public static final String ENC_SR = "";
    public static final String ENC_DATA = "";
    public static final String BIO_DATA = "";
    /**
     * The what-code the standby TimerTask posts. mNewPinHandler answers it with doCancel, so the
     * timeout ends the dialog with resultCode 1.
     */
    private static final int PIN_CANCEL_TIMER = 2;
    /**
     * The request modes, compared with the "req" extra in process(). A missing extra (read as -1)
     * becomes MODE_CHANGE.
     */
    private final int MODE_REGIST;
    private final int MODE_AUTH;
    private final int MODE_CHANGE;
    private TextView mTxMtkHelp;
    private TextView mTxMtkWongCount;
    private ImageView mIvErrorIcon;
    private EditText mMainEditText;
    private TextToSpeech mTts;
    private AccessibilityManager mManager;
    private byte[] mAaid;
    private Bundle mAddInfo;
    private Timer mTimer;
    private TimerTask mTimerTask;
    private View[] mPinItems;
    /**
     * Three slots, each holding the cipher text, secure key and plain length of one entry.
     * checkPinCode fills the slot chosen by onClickIndex (0, 1 or 2). onClick and onSuccess read
     * the first one or two slots, and onClick reads all three in change mode.
     */
    private byte[] re_secureKey;
    private int re_dataLength;
    private String re_chpherText;
    private byte[] re_secureKey2;
    private int re_dataLength2;
    private String re_chpherText2;
    private byte[] re_secureKey3;
    private int re_dataLength3;
    private String re_chpherText3;
    /**
     * The active mode. It is 0 until process() sets it, so the constructors' initView(getMode())
     * picks the registration layout, because any mode other than MODE_AUTH does.
     */
    private int current_Request;
    /**
     * The entry stage within one request: 0 for the first entry and 1 for the re-entry in
     * registration. It chooses the re_ slot, the accessibility prompt and the onSuccess branch.
     */
    private int onClickIndex;
    /**
     * mIsViewCtrlKeypad is true while the keypad counts as shown; startKeyPad and onTouch do
     * nothing while it is set. mCalledCtrlKeypad records whether showTransKeyPad has already run
     * since the last clear. It decides between a full showTransKeyPad and just making the keypad
     * view visible.
     */
    private boolean mIsViewCtrlKeypad;
    private boolean mCalledCtrlKeypad;
    private i m_tkMngr;
    /**
     * The number of PIN dots, replaced by the design's maximum in initData. mInputCount is the
     * number of dots currently filled.
     */
    private int mPinMaxLength;
    private int mInputCount;
    /**
     * Failures counted locally when the verify count does not come from the server. onAuthFail
     * compares this with getVerifyCount, and the sendPinEvent fail bundle reports it.
     */
    private int mLocalFailCnt;
    private PinUtil mPinUtil;
    private ResultReceiver mResultReceiver;
    /**
     * Enter and exit animation resource ids set by setAnimation. Only the DOWN_UP and UP_DOWN
     * types assign them.
     */
    private int mAnimStart;
    private int mAnimEnd;
    private Animation mAnim;
    private View mLayoutPinContainer;
    private ViewGroup mScrollView;
    private ViewGroup inputDataLayout;
    private ViewGroup mImgEditContainer;

    /**
     * Set as soon as doFinish starts. It blocks a second result, blocks showTransKeyPad, and makes
     * onDetachedFromWindow skip its cancel.
     */
    boolean mIsFinished;
    /**
     * True while an inline error from showErrorMsg type 1 is on screen. pinErrorMsg clears it, and
     * so does input() during the registration first entry.
     */
    boolean mIsShowError;
    /**
     * Tells pinErrorMsg whether to put the input prompt back after hiding the error; hideWongCount
     * sets it.
     */
    boolean mIsShowInputMsg;

    /**
     * Keeps done() from processing the same entry twice. It is cleared when a new entry starts in
     * input() and in showTransKeyPad.
     */
    private boolean mIsDone;
    private OPHandler handler;
    private Animation mShakeAni;
    private IOPAuthnrStatusListener mStatusListener;
    private IOPAuthnrErrorListener mErrorListener;
    private OMSPinDesign mPinDesign;
    /**
     * True once initView has finished. process() reuses the layout only when this is true and the
     * mode has not changed; release() clears it.
     */
    private boolean mViewLoaded;
    private Context mContext;

    /**
     * Sets every field to its starting value and builds the runnable, the listeners and the
     * handlers before initView. The context must be stored first because initView looks up
     * resources through mContext.
     */
    public NewPinCustomView(Context context) {
        super(context);
        this.CLASS_NAME = "NewPinCustomView";
        this.LAST_PIN_CODE = 1;
        this.PRIVATE_CERTIFICATE_PIN_AAID = "";
        this.HIDE_EVENT_MSG = "Hide";
        this.MODE_REGIST = 1;
        this.MODE_AUTH = 2;
        this.MODE_CHANGE = 100;
        this.mPinItems = null;
        this.re_secureKey = null;
        this.re_dataLength = 0;
        this.re_chpherText = "";
        this.re_secureKey2 = null;
        this.re_dataLength2 = 0;
        this.re_chpherText2 = "";
        this.re_secureKey3 = null;
        this.re_dataLength3 = 0;
        this.re_chpherText3 = "";
        this.onClickIndex = 0;
        this.mIsViewCtrlKeypad = false;
        this.mCalledCtrlKeypad = false;
        this.m_tkMngr = null;
        this.mPinMaxLength = 6;
        this.mInputCount = 0;
        this.mLocalFailCnt = 0;
        this.mPinUtil = null;
        this.mResultReceiver = null;
        this.mIsFinished = false;
        this.mIsShowError = false;
        this.mIsShowInputMsg = false;
        this.mIsDone = false;
        // Used only to post pinErrorMsg and remove it again, so a pending error reset can be
        // cancelled.
        this.handler = new OPHandler();
        this.mShakeAni = null;
        this.mStatusListener = null;
        this.mErrorListener = null;
        this.mPinDesign = null;
        this.mViewLoaded = false;
        // Runs 1600 ms after hideWongCount. It hides the error count and icon and, when
        // mIsShowInputMsg is set, restores and speaks the input prompt. It then reports "Hide" and
        // clears the error flag. Finally it empties every dot and calls clearKeyPad(), which
        // starts the keypad again for the next try.
        this.pinErrorMsg = new Runnable() {
            public void run() {
                OnePassLogger.d("NewPinCustomView", oms_fb.D(""), oms_wl.D(""));
                if (NewPinCustomView.this.mTxMtkWongCount != null) {
                    NewPinCustomView.this.mTxMtkWongCount.setVisibility(INVISIBLE);
                }

                NewPinCustomView.this.showErrorIcon(false);
                if (NewPinCustomView.this.mIsShowInputMsg) {
                    NewPinCustomView.this.setHelpMessage(NewPinCustomView.this.mPinDesign.getPinInputStr(NewPinCustomView.this.mContext));
                    NewPinCustomView.this.speakText(NewPinCustomView.this.mPinDesign.getPinInputStr(NewPinCustomView.this.mContext));
                }

                NewPinCustomView.this.sendPinEvent("Hide");
                NewPinCustomView.this.mIsShowError = false;
                NewPinCustomView.this.unCheckPin(true);
                NewPinCustomView.this.clearKeyPad();
                OnePassLogger.d("NewPinCustomView", oms_fb.D(""), oms_wl.D(""));
            }
        };
        // Attached to the shake animation in onSuccess. onAuthFail runs only after the shake has
        // finished, so the failure handling follows the visual feedback.
        this.mAnimationListener = new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                OnePassLogger.d("NewPinCustomView", DeregisterIn.D_3(""), oms_eb.D(""));
                NewPinCustomView.this.onAuthFail();
                OnePassLogger.d("NewPinCustomView", DeregisterIn.D_3(""), oms_eb.D(""));
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        };
        // Handles what-code 1, sent from input() when the last dot is filled and isPinConfFinish
        // is on, by calling m_tkMngr.b(). Handles PIN_CANCEL_TIMER by calling doCancel. The timer
        // thread only posts the message, so the cancel itself runs inside handleMessage.
        this.mNewPinHandler = new OPHandler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        NewPinCustomView.this.m_tkMngr.b();
                        break;
                    case PIN_CANCEL_TIMER:
                        NewPinCustomView.this.doCancel();
                }

            }
        };
        // Receives the reply of LocalFailCountContext.sendToServerFailAuth started in onAuthFail.
        // A failed call goes to onNetWorkFail with the int from the bundle. A successful
        // "reportLocalAuthFail" reply is parsed as JSON and leads to a retry, a lock result or an
        // error.
        this.resHandler = new OPHandler() {
            public void handleMessage(Message msg) {
                OnePassLogger.d("NewPinCustomView", oms_f.D_2(""), oms_l.D(""));
                String method = msg.getData().getString(oms_f.D_2(""));
                String data = msg.getData().getString(oms_l.D(""));
                boolean is_success = msg.getData().getBoolean(oms_f.D_2(""));
                OnePassLogger.i("NewPinCustomView", oms_l.D(""), oms_f.D_2("") + method);
                if (is_success) {
                    byte methodIndex = -1;
                    // The hashCode switch only guards the equals check and then falls into
                    // default. Any other method name leaves methodIndex at -1, so a successful
                    // reply of that kind does nothing.
                    switch (method.hashCode()) {
                        case -948589411:
                            if (method.equals("reportLocalAuthFail")) {
                                methodIndex = 0;
                            }
                        default:
                            switch (methodIndex) {
                                case 0:
                                    OnePassLogger.i("NewPinCustomView", oms_l.D(""), oms_f.D_2(""));

                                    try {
                                        JSONObject json = new JSONObject(data);
                                        String resultCode = json.getString("resultCode");
                                        LockStatusContext lockStatusContext = null;
                                        // A resultCode equal to this constant means the server
                                        // result holds lock data. Any other code is parsed as an
                                        // int and goes to onNetWorkFail; a non-numeric code throws
                                        // into the catch and ends in onError.
                                        if ("".equals(resultCode)) {
                                            String resultData = json.getString("resultData");
                                            int verifyCount = -1;
                                            int localFailCnt = -1;
                                            int lockStatus = -1;
                                            int localFailType = -1;
                                            if (resultData != null) {
                                                lockStatusContext = LockStatusContext.fromJSON(resultData);
                                                // The server's allowed-failure count plus one
                                                // becomes the verify count kept in the design. For
                                                // example, an allow count of 4 gives 5.
                                                verifyCount = lockStatusContext.getLocalFailAllowCnt() + 1;
                                                localFailCnt = lockStatusContext.getLocalFailCnt();
                                                lockStatus = lockStatusContext.getLockStatus();
                                                localFailType = lockStatusContext.getLocalFailType();
                                                NewPinCustomView.this.mPinDesign.setVerifyCount(verifyCount);
                                            }

                                            // Lock status 0 means entry may continue, so
                                            // reInputPin shows the failure and reopens the keypad.
                                            // Any other status with parsed data finishes through
                                            // onVerifyFail with the lock JSON. When resultData is
                                            // null, lockStatus stays -1 and lockStatusContext
                                            // stays null, which leads to onError.
                                            if (lockStatus == 0) {
                                                NewPinCustomView.this.sendPinEvent(oms_l.D(""), NewPinCustomView.this.mPinDesign.getPinFailMsg(NewPinCustomView.this.mContext));
                                                NewPinCustomView.this.reInputPin(verifyCount, localFailCnt, lockStatus, localFailType);
                                            } else if (lockStatusContext != null) {
                                                NewPinCustomView.this.sendPinEvent(oms_f.D_2(""), NewPinCustomView.this.mPinDesign.getPinFailMsg(NewPinCustomView.this.mContext));
                                                NewPinCustomView.this.onVerifyFail(lockStatusContext.toJSON());
                                            } else {
                                                NewPinCustomView.this.onError();
                                            }
                                        } else {
                                            int result = Integer.parseInt(resultCode);
                                            NewPinCustomView.this.onNetWorkFail(result);
                                        }
                                    } catch (Exception e) {
                                        OnePassLogger.e("NewPinCustomView", oms_l.D(""), oms_f.D_2("") + e.getMessage());
                                        NewPinCustomView.this.onError();
                                    }
                            }
                    }
                } else {
                    int resultCode = msg.getData().getInt(oms_l.D(""));
                    NewPinCustomView.this.onNetWorkFail(resultCode);
                }

                OnePassLogger.d("NewPinCustomView", oms_f.D_2(""), oms_l.D(""));
            }
        };
        OnePassLogger.i("NewPinCustomView", "NewPinCustomView", oms_ni.D("") + context.toString());
        // The context has to be set before initView, because resource lookup and the layout
        // inflater both go through mContext.
        this.setBaseContext(context);
        this.initView(this.getMode());
    }

    /**
     * Same setup as the Context-only constructor, with the XML attributes passed on to
     * RelativeLayout.
     */
    public NewPinCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.CLASS_NAME = "NewPinCustomView";
        this.LAST_PIN_CODE = 1;
        this.PRIVATE_CERTIFICATE_PIN_AAID = "";
        this.HIDE_EVENT_MSG = "Hide";
        this.MODE_REGIST = 1;
        this.MODE_AUTH = 2;
        this.MODE_CHANGE = 100;
        this.mPinItems = null;
        this.re_secureKey = null;
        this.re_dataLength = 0;
        this.re_chpherText = "";
        this.re_secureKey2 = null;
        this.re_dataLength2 = 0;
        this.re_chpherText2 = "";
        this.re_secureKey3 = null;
        this.re_dataLength3 = 0;
        this.re_chpherText3 = "";
        this.onClickIndex = 0;
        this.mIsViewCtrlKeypad = false;
        this.mCalledCtrlKeypad = false;
        this.m_tkMngr = null;
        this.mPinMaxLength = 6;
        this.mInputCount = 0;
        this.mLocalFailCnt = 0;
        this.mPinUtil = null;
        this.mResultReceiver = null;
        this.mIsFinished = false;
        this.mIsShowError = false;
        this.mIsShowInputMsg = false;
        this.mIsDone = false;
        this.handler = new OPHandler();
        this.mShakeAni = null;
        this.mStatusListener = null;
        this.mErrorListener = null;
        this.mPinDesign = null;
        this.mViewLoaded = false;
        this.pinErrorMsg = new Runnable() {
            public void run() {
                OnePassLogger.d("NewPinCustomView", oms_fb.D(""), oms_wl.D(""));
                if (NewPinCustomView.this.mTxMtkWongCount != null) {
                    NewPinCustomView.this.mTxMtkWongCount.setVisibility(INVISIBLE);
                }

                NewPinCustomView.this.showErrorIcon(false);
                if (NewPinCustomView.this.mIsShowInputMsg) {
                    NewPinCustomView.this.setHelpMessage(NewPinCustomView.this.mPinDesign.getPinInputStr(NewPinCustomView.this.mContext));
                    NewPinCustomView.this.speakText(NewPinCustomView.this.mPinDesign.getPinInputStr(NewPinCustomView.this.mContext));
                }

                NewPinCustomView.this.sendPinEvent("Hide");
                NewPinCustomView.this.mIsShowError = false;
                NewPinCustomView.this.unCheckPin(true);
                NewPinCustomView.this.clearKeyPad();
                OnePassLogger.d("NewPinCustomView", oms_fb.D(""), oms_wl.D(""));
            }
        };
        this.mAnimationListener = new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                OnePassLogger.d("NewPinCustomView", DeregisterIn.D_3(""), oms_eb.D(""));
                NewPinCustomView.this.onAuthFail();
                OnePassLogger.d("NewPinCustomView", DeregisterIn.D_3(""), oms_eb.D(""));
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        };
        this.mNewPinHandler = new OPHandler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        NewPinCustomView.this.m_tkMngr.b();
                        break;
                    case PIN_CANCEL_TIMER:
                        NewPinCustomView.this.doCancel();
                }

            }
        };
        this.resHandler = new OPHandler() {
            public void handleMessage(Message msg) {
                OnePassLogger.d("NewPinCustomView", oms_f.D_2(""), oms_l.D(""));
                String method = msg.getData().getString(oms_f.D_2(""));
                String data = msg.getData().getString(oms_l.D(""));
                boolean is_success = msg.getData().getBoolean(oms_f.D_2(""));
                OnePassLogger.i("NewPinCustomView", oms_l.D(""), oms_f.D_2("") + method);
                if (is_success) {
                    byte methodIndex = -1;
                    switch (method.hashCode()) {
                        case -948589411:
                            if (method.equals("reportLocalAuthFail")) {
                                methodIndex = 0;
                            }
                        default:
                            switch (methodIndex) {
                                case 0:
                                    OnePassLogger.i("NewPinCustomView", oms_l.D(""), oms_f.D_2(""));

                                    try {
                                        JSONObject json = new JSONObject(data);
                                        String resultCode = json.getString("resultCode");
                                        LockStatusContext lockStatusContext = null;
                                        if ("".equals(resultCode)) {
                                            String resultData = json.getString("resultData");
                                            int verifyCount = -1;
                                            int localFailCnt = -1;
                                            int lockStatus = -1;
                                            int localFailType = -1;
                                            if (resultData != null) {
                                                lockStatusContext = LockStatusContext.fromJSON(resultData);
                                                verifyCount = lockStatusContext.getLocalFailAllowCnt() + 1;
                                                localFailCnt = lockStatusContext.getLocalFailCnt();
                                                lockStatus = lockStatusContext.getLockStatus();
                                                localFailType = lockStatusContext.getLocalFailType();
                                                NewPinCustomView.this.mPinDesign.setVerifyCount(verifyCount);
                                            }

                                            if (lockStatus == 0) {
                                                NewPinCustomView.this.sendPinEvent(oms_l.D(""), NewPinCustomView.this.mPinDesign.getPinFailMsg(NewPinCustomView.this.mContext));
                                                NewPinCustomView.this.reInputPin(verifyCount, localFailCnt, lockStatus, localFailType);
                                            } else if (lockStatusContext != null) {
                                                NewPinCustomView.this.sendPinEvent(oms_f.D_2(""), NewPinCustomView.this.mPinDesign.getPinFailMsg(NewPinCustomView.this.mContext));
                                                NewPinCustomView.this.onVerifyFail(lockStatusContext.toJSON());
                                            } else {
                                                NewPinCustomView.this.onError();
                                            }
                                        } else {
                                            int result = Integer.parseInt(resultCode);
                                            NewPinCustomView.this.onNetWorkFail(result);
                                        }
                                    } catch (Exception e) {
                                        OnePassLogger.e("NewPinCustomView", oms_l.D(""), oms_f.D_2("") + e.getMessage());
                                        NewPinCustomView.this.onError();
                                    }
                            }
                    }
                } else {
                    int resultCode = msg.getData().getInt(oms_l.D(""));
                    NewPinCustomView.this.onNetWorkFail(resultCode);
                }

                OnePassLogger.d("NewPinCustomView", oms_f.D_2(""), oms_l.D(""));
            }
        };
        OnePassLogger.i("NewPinCustomView", "NewPinCustomView", oms_gb.D("") + context.toString());
        this.setBaseContext(context);
        this.initView(this.getMode());
    }

    /**
     * Same setup as the Context-only constructor, with the attributes and default style passed on
     * to RelativeLayout.
     */
    public NewPinCustomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.CLASS_NAME = "NewPinCustomView";
        this.LAST_PIN_CODE = 1;
        this.PRIVATE_CERTIFICATE_PIN_AAID = "";
        this.HIDE_EVENT_MSG = "Hide";
        this.MODE_REGIST = 1;
        this.MODE_AUTH = 2;
        this.MODE_CHANGE = 100;
        this.mPinItems = null;
        this.re_secureKey = null;
        this.re_dataLength = 0;
        this.re_chpherText = "";
        this.re_secureKey2 = null;
        this.re_dataLength2 = 0;
        this.re_chpherText2 = "";
        this.re_secureKey3 = null;
        this.re_dataLength3 = 0;
        this.re_chpherText3 = "";
        this.onClickIndex = 0;
        this.mIsViewCtrlKeypad = false;
        this.mCalledCtrlKeypad = false;
        this.m_tkMngr = null;
        this.mPinMaxLength = 6;
        this.mInputCount = 0;
        this.mLocalFailCnt = 0;
        this.mPinUtil = null;
        this.mResultReceiver = null;
        this.mIsFinished = false;
        this.mIsShowError = false;
        this.mIsShowInputMsg = false;
        this.mIsDone = false;
        this.handler = new OPHandler();
        this.mShakeAni = null;
        this.mStatusListener = null;
        this.mErrorListener = null;
        this.mPinDesign = null;
        this.mViewLoaded = false;
        this.pinErrorMsg = new Runnable() {
            public void run() {
                OnePassLogger.d("NewPinCustomView", oms_fb.D(""), oms_wl.D(""));
                if (NewPinCustomView.this.mTxMtkWongCount != null) {
                    NewPinCustomView.this.mTxMtkWongCount.setVisibility(INVISIBLE);
                }

                NewPinCustomView.this.showErrorIcon(false);
                if (NewPinCustomView.this.mIsShowInputMsg) {
                    NewPinCustomView.this.setHelpMessage(NewPinCustomView.this.mPinDesign.getPinInputStr(NewPinCustomView.this.mContext));
                    NewPinCustomView.this.speakText(NewPinCustomView.this.mPinDesign.getPinInputStr(NewPinCustomView.this.mContext));
                }

                NewPinCustomView.this.sendPinEvent("Hide");
                NewPinCustomView.this.mIsShowError = false;
                NewPinCustomView.this.unCheckPin(true);
                NewPinCustomView.this.clearKeyPad();
                OnePassLogger.d("NewPinCustomView", oms_fb.D(""), oms_wl.D(""));
            }
        };
        this.mAnimationListener = new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                OnePassLogger.d("NewPinCustomView", DeregisterIn.D_3(""), oms_eb.D(""));
                NewPinCustomView.this.onAuthFail();
                OnePassLogger.d("NewPinCustomView", DeregisterIn.D_3(""), oms_eb.D(""));
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        };
        this.mNewPinHandler = new OPHandler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        NewPinCustomView.this.m_tkMngr.b();
                        break;
                    case PIN_CANCEL_TIMER:
                        NewPinCustomView.this.doCancel();
                }

            }
        };
        this.resHandler = new OPHandler() {
            public void handleMessage(Message msg) {
                OnePassLogger.d("NewPinCustomView", oms_f.D_2(""), oms_l.D(""));
                String method = msg.getData().getString(oms_f.D_2(""));
                String data = msg.getData().getString(oms_l.D(""));
                boolean is_success = msg.getData().getBoolean(oms_f.D_2(""));
                OnePassLogger.i("NewPinCustomView", oms_l.D(""), oms_f.D_2("") + method);
                if (is_success) {
                    byte methodIndex = -1;
                    switch (method.hashCode()) {
                        case -948589411:
                            if (method.equals("reportLocalAuthFail")) {
                                methodIndex = 0;
                            }
                        default:
                            switch (methodIndex) {
                                case 0:
                                    OnePassLogger.i("NewPinCustomView", oms_l.D(""), oms_f.D_2(""));

                                    try {
                                        JSONObject json = new JSONObject(data);
                                        String resultCode = json.getString("resultCode");
                                        LockStatusContext lockStatusContext = null;
                                        if ("".equals(resultCode)) {
                                            String resultData = json.getString("resultData");
                                            int verifyCount = -1;
                                            int localFailCnt = -1;
                                            int lockStatus = -1;
                                            int localFailType = -1;
                                            if (resultData != null) {
                                                lockStatusContext = LockStatusContext.fromJSON(resultData);
                                                verifyCount = lockStatusContext.getLocalFailAllowCnt() + 1;
                                                localFailCnt = lockStatusContext.getLocalFailCnt();
                                                lockStatus = lockStatusContext.getLockStatus();
                                                localFailType = lockStatusContext.getLocalFailType();
                                                NewPinCustomView.this.mPinDesign.setVerifyCount(verifyCount);
                                            }

                                            if (lockStatus == 0) {
                                                NewPinCustomView.this.sendPinEvent(oms_l.D(""), NewPinCustomView.this.mPinDesign.getPinFailMsg(NewPinCustomView.this.mContext));
                                                NewPinCustomView.this.reInputPin(verifyCount, localFailCnt, lockStatus, localFailType);
                                            } else if (lockStatusContext != null) {
                                                NewPinCustomView.this.sendPinEvent(oms_f.D_2(""), NewPinCustomView.this.mPinDesign.getPinFailMsg(NewPinCustomView.this.mContext));
                                                NewPinCustomView.this.onVerifyFail(lockStatusContext.toJSON());
                                            } else {
                                                NewPinCustomView.this.onError();
                                            }
                                        } else {
                                            int result = Integer.parseInt(resultCode);
                                            NewPinCustomView.this.onNetWorkFail(result);
                                        }
                                    } catch (Exception e) {
                                        OnePassLogger.e("NewPinCustomView", oms_l.D(""), oms_f.D_2("") + e.getMessage());
                                        NewPinCustomView.this.onError();
                                    }
                            }
                    }
                } else {
                    int resultCode = msg.getData().getInt(oms_l.D(""));
                    NewPinCustomView.this.onNetWorkFail(resultCode);
                }

                OnePassLogger.d("NewPinCustomView", oms_f.D_2(""), oms_l.D(""));
            }
        };
        OnePassLogger.i("NewPinCustomView", "NewPinCustomView", oms_ni.D("") + context.toString());
        this.setBaseContext(context);
        this.initView(this.getMode());
    }

    /**
     * Resets the per-request state: the mode, the PIN length from the design singleton, the
     * counters, the entry stage, the cipher texts and lengths, and mIsDone. It leaves the
     * re_secureKey arrays alone; release() clears those.
     */
    private void initData(int mode) {
        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        this.mPinDesign = OMSPinDesign.getInstance();
        this.current_Request = mode;
        this.mPinMaxLength = this.mPinDesign.getPinMaxLength();
        this.mIsViewCtrlKeypad = false;
        this.mInputCount = 0;
        this.mCalledCtrlKeypad = false;
        this.mLocalFailCnt = 0;
        this.onClickIndex = 0;
        this.re_chpherText = null;
        this.re_chpherText2 = null;
        this.re_chpherText3 = null;
        this.re_dataLength = 0;
        this.re_dataLength2 = 0;
        this.re_dataLength3 = 0;
        this.mIsDone = false;
        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
    }

    /**
     * Builds the whole screen for a mode. It inflates the layout, binds views by resource name and
     * plays the enter animation. It fills in default dot and error icon resources, creates the dot
     * items and sets up the keypad. It ends with the keypad started but touch disabled; process()
     * enables touch later.
     */
    private void initView(int mode) {
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + mode);
        this.initData(mode);
        // Only MODE_AUTH uses the authentication layout; registration, change and the
        // constructors' mode 0 all get the registration layout.
        int layoutResId = mode == this.MODE_AUTH ? this.mPinDesign.getAuthLayoutResId(this.mContext) : this.mPinDesign.getRegLayoutResId(this.mContext);
        this.setContentView(layoutResId);
        this.inputDataLayout = this.doFindViewById(oms_ni.D(""), oms_gb.D(""));
        this.mTxMtkHelp = this.doFindViewById(oms_ni.D(""), oms_gb.D(""));
        this.setHelpMessage(this.mPinDesign.getPinInputStr(this.mContext));
        this.mTxMtkWongCount = this.doFindViewById(oms_ni.D(""), oms_gb.D(""));
        this.mIvErrorIcon = this.doFindViewById(oms_ni.D(""), oms_gb.D(""));
        this.mMainEditText = (EditText) this.doFindViewById(oms_ni.D(""), oms_gb.D("")).findViewById(this.getResourceId(oms_ni.D(""), oms_gb.D("")));
        // These three views send touches to onTouch, so tapping anywhere in the input area shows
        // the keypad again after it was hidden.
        this.mMainEditText.setOnTouchListener(this);
        this.mScrollView = (ViewGroup) this.doFindViewById(oms_ni.D(""), oms_gb.D("")).findViewById(this.getResourceId(oms_ni.D(""), oms_gb.D("")));
        this.mScrollView.setOnTouchListener(this);
        this.mImgEditContainer = (ViewGroup) this.doFindViewById(oms_ni.D(""), oms_gb.D("")).findViewById(this.getResourceId(oms_ni.D(""), oms_gb.D("")));
        this.mImgEditContainer.setOnTouchListener(this);
        this.mLayoutPinContainer = this.doFindViewById(oms_ni.D(""), oms_gb.D(""));
        // The enter animation runs only when the container exists and the design's animation type
        // is not NONE. setAnimation has to fill mAnimStart before it is loaded.
        if (this.mLayoutPinContainer != null && this.mPinDesign.getAnimationType() != OMSPinDesign.AnimationType.NONE) {
            this.setAnimation(this.mPinDesign.getAnimationType());
            this.mAnim = AnimationUtils.loadAnimation(this.mContext, this.mAnimStart);
            this.mLayoutPinContainer.startAnimation(this.mAnim);
        }

        // Writes the default check, uncheck and error icon resources back into the shared
        // OMSPinDesign instance when they are unset (0). Later views and checkPinResId then see
        // them as already configured.
        if (this.mPinDesign.getPinCheckResId() == 0) {
            this.mPinDesign.setPinCheckResId(this.getResourceId(oms_ni.D(""), oms_gb.D("")));
        }

        if (this.mPinDesign.getPinUncheckResId() == 0) {
            this.mPinDesign.setPinUncheckResId(this.getResourceId(oms_ni.D(""), oms_gb.D("")));
        }

        if (this.mIvErrorIcon != null) {
            if (this.mPinDesign.getErrorIconResId() == 0) {
                this.mPinDesign.setErrorIconResId(this.getResourceId(oms_ni.D(""), oms_gb.D("")));
            }

            this.mIvErrorIcon.setImageResource(this.mPinDesign.getErrorIconResId());
        }

        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + this.mPinMaxLength);
        // The keypad help text is built around the PIN length, for example with length 6. It
        // becomes null when isPinConfFinish is on.
        String pinHelpMsg = new StringBuilder(oms_ni.D("")).append(this.mPinMaxLength).append(oms_gb.D("")).toString();
        this.setPinItem();
        if (this.mPinDesign.isPinConfFinish()) {
            pinHelpMsg = null;
        }

        // Passes keypad type 4, delay 1, empty user string and key name, the PIN length, the help
        // text and 5 as curruptMax. It also passes the keypad frame, edit text, scroll view,
        // linear layout, button and container that m_tkMngr is attached to.
        this.initTransKeyPad(4, 1, "", "", this.mPinMaxLength, pinHelpMsg, 5,
                (FrameLayout) this.doFindViewById(oms_ni.D(""), oms_gb.D("")),
                (EditText) this.doFindViewById(oms_ni.D(""), oms_gb.D("")).findViewById(this.getResourceId(oms_ni.D(""), oms_gb.D(""))),
                (HorizontalScrollView) this.doFindViewById(oms_ni.D(""), oms_gb.D("")).findViewById(this.getResourceId(oms_ni.D(""), oms_gb.D(""))),
                (LinearLayout) this.doFindViewById(oms_ni.D(""), oms_gb.D("")).findViewById(this.getResourceId(oms_ni.D(""), oms_gb.D(""))),
                (ImageButton) this.doFindViewById(oms_ni.D(""), oms_gb.D("")).findViewById(this.getResourceId(oms_ni.D(""), oms_gb.D(""))),
                (RelativeLayout) this.doFindViewById(oms_ni.D(""), oms_gb.D("")));
        // Resets the messages, shows the keypad, then disables its touch. The order leaves a
        // visible keypad that ignores input until process() calls enableViews(true).
        this.initViewData();
        this.startKeyPad();
        this.enableViews(false);
        this.mViewLoaded = true;
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
    }

    /**
     * Makes mPinItems hold exactly mPinMaxLength dot views. Each dot swallows touches, and in the
     * inflated case an accessibility delegate keeps the spoken length up to date.
     */
    private void setPinItem() {
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        LinearLayout pinViewGroup = this.doFindViewById(oms_ni.D(""), oms_gb.D(""));
        this.mPinItems = new View[this.mPinMaxLength];
        // When the layout has no dot container, fixed views named with a numeric suffix are used
        // instead. With length 6 these are suffixes 1 through 6.
        if (pinViewGroup == null) {
            OnePassLogger.w("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));

            for (int i = 0; i < this.mPinMaxLength; ++i) {
                this.mPinItems[i] = this.doFindViewById(oms_ni.D(""), oms_gb.D("") + (i + 1));
                // Returning true consumes every touch on a dot, so taps there never reach onTouch
                // or the keypad.
                this.mPinItems[i].setOnTouchListener(new OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
            }

            OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        } else {
            // The inflated path rebuilds the container from scratch, so a change in PIN length
            // between requests gives the right number of dots.
            LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(oms_ni.D(""));

            int index;
            // Remove from the end so that every existing child is removed
            for (index = pinViewGroup.getChildCount() - 1; index >= 0; --index) {
                pinViewGroup.removeView(pinViewGroup.getChildAt(index));
            }

            for (index = 0; index < this.mPinMaxLength; ++index) {
                View newView = inflater.inflate(this.getResourceId(oms_gb.D(""), oms_ni.D("")), null);
                View innerView = newView.findViewById(this.getResourceId(oms_gb.D(""), oms_ni.D("")));
                // The dot's inner view is looked up by one name and, if missing, by a second name;
                // whichever is found gets the check and uncheck backgrounds.
                if (innerView == null) {
                    innerView = newView.findViewById(this.getResourceId(oms_gb.D(""), oms_ni.D("")));
                }

                this.mPinItems[index] = innerView;
                this.mPinItems[index].setOnTouchListener(new OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
                pinViewGroup.addView(newView);
                pinViewGroup.setFocusable(true);
                pinViewGroup.setFocusableInTouchMode(true);
                pinViewGroup.setEnabled(true);
                // The delegate is set again on every pass of the loop, so the container keeps the
                // last one. Each accessibility event sent for the container rewrites its content
                // description through checkPinLengthVoice.
                pinViewGroup.setAccessibilityDelegate(new AccessibilityDelegate() {
                    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        OnePassLogger.d("NewPinCustomView", oms_c.D(""), oms_fc.D(""));
                    }

                    public void sendAccessibilityEvent(View host, int eventType) {
                        super.sendAccessibilityEvent(host, eventType);
                        OnePassLogger.d("NewPinCustomView", oms_c.D(""), oms_fc.D(""));
                        OnePassLogger.d("NewPinCustomView", oms_c.D(""), oms_fc.D("") + eventType);
                        NewPinCustomView.this.checkPinLengthVoice(pinViewGroup);
                    }
                });
            }

            OnePassLogger.d("NewPinCustomView", oms_gb.D(""), oms_ni.D(""));
        }
    }

    /**
     * Puts the messages back in their resting state: it calls m_tkMngr.a() when a manager exists,
     * restores the input prompt, and hides and empties the error count and the error icon.
     */
    private void initViewData() {
        if (this.m_tkMngr != null) {
            this.m_tkMngr.a();
        }

        this.setHelpMessage(this.mPinDesign.getPinInputStr(this.mContext));
        if (this.mTxMtkWongCount != null) {
            this.mTxMtkWongCount.setVisibility(INVISIBLE);
            this.mTxMtkWongCount.setText("");
        }

        this.showErrorIcon(false);
    }

    /**
     * Sets the help text when the view exists and always reports the message through
     * sendPinEvent(String), which maps it to an event name by its content.
     */
    private void setHelpMessage(String message) {
        OnePassLogger.i("NewPinCustomView", oms_gb.D(""), oms_ni.D(""));
        OnePassLogger.i("NewPinCustomView", oms_gb.D(""), oms_ni.D("") + message);
        if (this.mTxMtkHelp != null) {
            this.mTxMtkHelp.setText(message);
        }

        this.sendPinEvent(message);
    }

    /**
     * Shows the error icon only when the design allows it and it is asked for; every other case
     * hides it, including a call with true when the design turns icons off.
     */
    public void showErrorIcon(boolean isVisibility) {
        if (OMSPinDesign.getInstance().isShowErrorIcon() && isVisibility) {
            if (this.mIvErrorIcon != null) {
                this.mIvErrorIcon.setVisibility(VISIBLE);
            }
        } else if (this.mIvErrorIcon != null) {
            this.mIvErrorIcon.setVisibility(INVISIBLE);
        }

    }

    public int getMode() {
        return this.current_Request;
    }

    /**
     * Starts a request from the Intent. It reads the "aaid" bytes, the "addinfo" bundle and the
     * "req" mode. It sets up accessibility and text-to-speech, rebuilds or reuses the layout, and
     * then enables touch, the close buttons and the standby timer. It must run before any entry
     * can succeed, because onSuccess and checkPinCode read mAddInfo and mAaid.
     */
    public void process(Intent intent, Context context) {
        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        this.sendPinEvent(oms_ni.D(""), oms_gb.D(""));
        this.setBaseContext(context);
        this.mAaid = intent.getByteArrayExtra("aaid");
        this.mAddInfo = intent.getBundleExtra("addinfo");
        this.mIsFinished = false;
        int newMode = intent.getIntExtra("req", -1);
        if (newMode == -1) {
            newMode = this.MODE_CHANGE;
        }

        // mManager is set only here, and speakText reads it, so speech is only tried after
        // process().
        this.mManager = (AccessibilityManager) this.getApplicationContext().getSystemService(oms_ni.D(""));
        // Creates a new engine per request. Once it is ready, it speaks the input prompt even when
        // setup failed, because speakText checks only the accessibility state.
        this.mTts = new TextToSpeech(this.mContext, new TextToSpeech.OnInitListener() {
            public void onInit(int status) {
                if (status != TextToSpeech.SUCCESS) {
                    OnePassLogger.i("NewPinCustomView", LockStatusContext.D(""), oms_mk.D("") + status);
                }

                NewPinCustomView.this.speakText(NewPinCustomView.this.mPinDesign.getPinInputStr(NewPinCustomView.this.mContext));
            }
        });
        // The layout is reused only when it is loaded and the mode is the same. The keypad is then
        // cleared, and so restarted, just when the design uses a custom view and asks for the
        // keypad to be re-arranged; otherwise initView builds everything again for the new mode.
        if (this.mViewLoaded && this.current_Request == newMode) {
            if (this.mPinDesign.isEnableCustomView() && this.mPinDesign.isReArrangeKeypad()) {
                this.clearKeyPad();
            }
        } else {
            this.initView(newMode);
        }

        this.current_Request = newMode;
        this.enableViews(true);
        this.setCancelEvent();
        // Starts the standby countdown for this request; input() restarts it on every key.
        this.setCancelTimerEvent();
        OnePassLogger.i("NewPinCustomView", oms_gb.D(""), oms_ni.D(""));
    }

    /**
     * Creates m_tkMngr on the base context, gives it the keypad Intent and the host views, and
     * registers this view through a(c_2) and a(d_2).
     */
    private void initTransKeyPad(int type, int transkeyDelay, String userString, String keyName, int keyLength, String useHelp, int curruptMax, FrameLayout frameLayout, EditText editText, HorizontalScrollView scrollView, LinearLayout linearLayout, ImageButton button, RelativeLayout relativeLayout) {
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + type);
        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + transkeyDelay);
        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + userString);
        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + keyName);
        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + keyLength);
        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + useHelp);
        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + curruptMax);

        try {
            this.m_tkMngr = new i(this.getBaseContext());
            OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + f_2.getVersion());
            Intent keypadIntent = this.getIntentParam(type, transkeyDelay, userString, keyName, keyLength, useHelp, curruptMax, 20);
            this.m_tkMngr.a(keypadIntent, frameLayout, editText, scrollView, linearLayout, button, relativeLayout);
            this.m_tkMngr.a((c_2) this);
            this.m_tkMngr.a((d_2) this);
        } catch (Exception e) {
            OnePassLogger.e("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + e.getMessage());
        }

        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
    }

    /**
     * Builds the Intent aimed at TransKeyActivity that configures the keypad. The locale language
     * picks one of the values 0, 3 or 1; fixed flags follow, and then the caller's parameters.
     */
    private Intent getIntentParam(int type, int transkeyDelay, String userString, String keyMsg, int keyLength, String useHelp, int curruptMax, int keypadCenterX) {
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + type);
        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + transkeyDelay);
        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + userString);
        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + keyMsg);
        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + keyLength);
        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + useHelp);
        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + curruptMax);
        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + keypadCenterX);
        Intent intent = new Intent(this.getApplicationContext(), TransKeyActivity.class);
        if (this.getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase(oms_ni.D(""))) {
            intent.putExtra(oms_gb.D(""), 0);
        } else if (this.getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase(oms_ni.D(""))) {
            intent.putExtra(oms_gb.D(""), 3);
        } else {
            intent.putExtra(oms_ni.D(""), 1);
        }

        intent.putExtra(oms_gb.D(""), true);
        intent.putExtra(oms_ni.D(""), true);
        intent.putExtra(oms_gb.D(""), true);
        // The design's own keypad parameters are merged after the first three flags, so they can
        // replace those flags. Every extra put after this line replaces a design value with the
        // same key.
        if (this.mPinDesign.getMTKParams() != null) {
            intent.putExtras(this.mPinDesign.getMTKParams());
        }

        intent.putExtra(oms_ni.D(""), type);
        intent.putExtra(oms_gb.D(""), transkeyDelay);
        intent.putExtra(oms_ni.D(""), userString);
        intent.putExtra(oms_gb.D(""), false);
        intent.putExtra(oms_ni.D(""), keyLength);
        intent.putExtra(oms_gb.D(""), useHelp);
        intent.putExtra(oms_ni.D(""), 1);
        intent.putExtra(oms_gb.D(""), new byte[0]);
        intent.putExtra(oms_ni.D(""), keyMsg);
        intent.putExtra(oms_gb.D(""), 0);
        intent.putExtra(oms_ni.D(""), false);
        intent.putExtra(oms_gb.D(""), keypadCenterX);
        intent.putExtra(oms_ni.D(""), false);
        intent.putExtra(oms_gb.D(""), true);
        intent.putExtra(oms_ni.D(""), oms_gb.D(""));
        intent.putExtra(oms_ni.D(""), curruptMax);
        OnePassLogger.i("NewPinCustomView", oms_gb.D(""), oms_ni.D("") + intent.getExtras().toString());
        OnePassLogger.d("NewPinCustomView", oms_gb.D(""), oms_ni.D(""));
        return intent;
    }

    private Context getApplicationContext() {
        return this.mContext.getApplicationContext();
    }

    /**
     * Turns touch input on the keypad on or off through m_tkMngr; with no manager the call does
     * nothing.
     */
    private void enableViews(boolean bEnabled) {
        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + bEnabled);
        if (this.m_tkMngr != null) {
            this.m_tkMngr.setOnTouchEnable(bEnabled);
        }

    }

    /**
     * Wires each close resource id from the design to finish with resultCode 1, the same result as
     * doCancel. Ids not found in this layout are logged and skipped.
     */
    private void setCancelEvent() {
        if (this.mPinDesign.getCloseResIds() != null && this.mPinDesign.getCloseResIds().length > 0) {
            for (int i = 0; i < this.mPinDesign.getCloseResIds().length; ++i) {
                View resView = this.findViewById(this.mPinDesign.getCloseResIds()[i]);
                if (resView == null) {
                    OnePassLogger.d("NewPinCustomView", oms_gb.D(""), oms_ni.D("") + i);
                } else {
                    resView.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            OnePassLogger.d("NewPinCustomView", LockStatusContext.D(""), oms_ui.D(""));
                            Bundle bundle = new Bundle();
                            bundle.putInt("resultCode", 1);
                            NewPinCustomView.this.doFinish(bundle);
                            OnePassLogger.d("NewPinCustomView", LockStatusContext.D(""), oms_ui.D(""));
                        }
                    });
                }
            }
        }

    }

    /**
     * Adds the spoken prompt in registration mode only: the input prompt for the first entry and
     * the re-input prompt for the second. Other modes add nothing beyond the default text.
     */
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        boolean result = super.dispatchPopulateAccessibilityEvent(event);
        if (this.current_Request == this.MODE_REGIST && this.onClickIndex == 0) {
            event.getText().add(this.mPinDesign.getPinInputStr(this.mContext));
        } else if (this.current_Request == this.MODE_REGIST && this.onClickIndex == 1) {
            event.getText().add(this.mPinDesign.getPinReInputStr(this.mContext));
        }

        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        return result;
    }

    /**
     * A confirm button, matched by resource name, that finishes with the stored entries. Each mode
     * needs its slots filled in order. Authentication needs slot one, registration needs one and
     * two, and change needs all three. Any missing slot makes the click a silent no-op; for
     * example, change mode with two entries stops at the third check.
     */
    public void onClick(View v) {
        if (v.getId() == this.getResourceId(oms_gb.D(""), oms_ni.D(""))) {
            Bundle bundle = new Bundle();
            if (TextUtils.isEmpty(this.re_chpherText)) {
                return;
            }

            if (this.current_Request == this.MODE_AUTH) {
                bundle.putString(oms_gb.D(""), this.re_chpherText);
                bundle.putByteArray(oms_ni.D(""), this.re_secureKey);
                bundle.putInt(oms_gb.D(""), this.re_dataLength);
                bundle.putInt("resultCode", 0);
                bundle.putInt(oms_ni.D(""), 2);
                this.doFinish(bundle);
                return;
            }

            if (TextUtils.isEmpty(this.re_chpherText2)) {
                return;
            }

            if (this.current_Request == this.MODE_REGIST) {
                bundle.putString(oms_gb.D(""), this.re_chpherText);
                bundle.putByteArray(oms_ni.D(""), this.re_secureKey);
                bundle.putInt(oms_gb.D(""), this.re_dataLength);
                bundle.putString(oms_ni.D(""), this.re_chpherText2);
                bundle.putByteArray(oms_gb.D(""), this.re_secureKey2);
                bundle.putInt(oms_ni.D(""), this.re_dataLength2);
                bundle.putInt("resultCode", 0);
                bundle.putInt(oms_gb.D(""), 1);
                this.doFinish(bundle);
                return;
            }

            if (TextUtils.isEmpty(this.re_chpherText3)) {
                return;
            }

            if (this.current_Request == this.MODE_CHANGE) {
                bundle.putString(oms_ni.D(""), this.re_chpherText);
                bundle.putByteArray(oms_gb.D(""), this.re_secureKey);
                bundle.putInt(oms_ni.D(""), this.re_dataLength);
                bundle.putString(oms_gb.D(""), this.re_chpherText2);
                bundle.putByteArray(oms_ni.D(""), this.re_secureKey2);
                bundle.putInt(oms_gb.D(""), this.re_dataLength2);
                bundle.putString(oms_ni.D(""), this.re_chpherText3);
                bundle.putByteArray(oms_gb.D(""), this.re_secureKey3);
                bundle.putInt(oms_ni.D(""), this.re_dataLength3);
                bundle.putInt("resultCode", 0);
                this.doFinish(bundle);
            }
        }

    }

    public void onClickCancel(View v) {
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        this.doCancel();
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
    }

    /**
     * Finishes with resultCode 1. It is reached from the close buttons' path, the timer message,
     * onClickCancel, _doCancel, cancel(), onAuthnrCancel and onDetachedFromWindow.
     */
    private void doCancel() {
        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        Bundle bundle = new Bundle();
        bundle.putInt("resultCode", 1);
        this.doFinish(bundle);
    }

    public void _doCancel() {
        this.doCancel();
    }

    /**
     * When the design says a cancel ends the dialog, it finishes. Otherwise it only throws away
     * the current entry and shows an empty keypad again.
     */
    public void cancel(Intent data) {
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        if (this.mPinDesign.isCancelFinish()) {
            this.doCancel();
        } else {
            this.mIsViewCtrlKeypad = false;
            this.m_tkMngr.a();
            this.mInputCount = 0;
            this.unCheckPin(true);
            this.mCalledCtrlKeypad = false;
            this.startKeyPad();
        }

        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
    }

    /**
     * Handles a finished entry. A null Intent is only logged. mIsDone lets through one entry per
     * keypad session. An entry shorter than the PIN length is refused with the minimum size
     * message and the keypad is cleared.
     */
    public void done(Intent data) {
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        this.mIsViewCtrlKeypad = false;
        if (data == null) {
            OnePassLogger.w("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
            OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        } else if (!this.mIsDone) {
            this.mIsDone = true;

            for (int index = 0; index < this.mPinMaxLength; ++index) {
                // Each dot's tag is a Boolean set by checkPin or unCheckPin, so one unchecked dot
                // means fewer digits than mPinMaxLength.
                if (!(Boolean) this.mPinItems[index].getTag()) {
                    this.showErrorMsg(this.mPinDesign.getPinMinSizeStr(this.mContext), this.mPinDesign.getShowErrorMsgType(), false);
                    this.clearKeyPad();
                    OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
                    return;
                }
            }

            // Passes this view as the callback, so checkPinCode ends in onSuccess or onError here.
            this.checkPinCode(data.getExtras(), this.current_Request, this);
            OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        }
    }

    /**
     * Called per key. Type 0 adds a digit, type 1 deletes the last digit, and type 2 clears all.
     * Every call restarts the standby timer, so the timeout counts from the last key.
     */
    public void input(int type) {
        OnePassLogger.d("NewPinCustomView", oms_gb.D(""), oms_ni.D(""));
        this.setCancelTimerEvent();
        if (type == 0) {
            // On the first digit of a new try, a pending pinErrorMsg is cancelled and any failure
            // backgrounds are reset. This only happens when the design uses a separate failure
            // resource, because only then can the dots still show a failure.
            if (this.mPinDesign.getPinFailResId() != this.mPinDesign.getPinCheckResId()) {
                OnePassLogger.i("NewPinCustomView", oms_gb.D(""), oms_ni.D("") + this.mInputCount);
                if (this.mInputCount == 0) {
                    this.handler.removeCallbacks(this.pinErrorMsg);
                    this.unCheckPin(true);
                    this.mIsDone = false;
                }
            }

            // With inline errors (type 1), a key press hides the error at once. During the
            // registration first entry it also brings back the input prompt.
            if (this.mPinDesign.getShowErrorMsgType() == 1) {
                if (this.mTxMtkWongCount != null) {
                    this.mTxMtkWongCount.setVisibility(INVISIBLE);
                    this.sendPinEvent("Hide");
                }

                this.showErrorIcon(false);
                OnePassLogger.i("NewPinCustomView", oms_gb.D(""), oms_ni.D("") + this.onClickIndex + oms_gb.D("") + this.mIsShowError);
                if (this.current_Request == this.MODE_REGIST && this.onClickIndex == 0 && this.mIsShowError) {
                    this.setHelpMessage(this.mPinDesign.getPinInputStr(this.mContext));
                    this.speakText(this.mPinDesign.getPinInputStr(this.mContext));
                    this.mIsShowError = false;
                }
            }

            // For example, with length 6 and two digits entered, the count becomes 3 and dot index
            // 2 is checked. With isPinConfFinish on, the sixth digit also posts message 1 to
            // mNewPinHandler.
            if (this.mInputCount <= this.mPinMaxLength) {
                ++this.mInputCount;
                this.checkPin();
                if (this.mPinDesign.isPinConfFinish() && this.mPinMaxLength == this.mInputCount) {
                    this.mNewPinHandler.sendEmptyMessage(1);
                }
            }
        } else if (type == 1) {
            // Delete does nothing on an empty entry; otherwise the last checked dot is cleared
            // before the count drops, because unCheckPin uses mInputCount - 1 as the index.
            if (this.mInputCount > 0) {
                this.unCheckPin(false);
                --this.mInputCount;
            }
        } else if (type == 2) {
            this.unCheckPin(true);
            this.mInputCount = 0;
        }

        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
    }

    public void setBaseContext(Context baseContext) {
        this.mContext = baseContext;
    }

    public void setResultReceiver(ResultReceiver receiver) {
        this.mResultReceiver = receiver;
    }

    /**
     * Finds a child view by resource type and name through getIdentifier. A missing view is logged
     * and returned as null. The cast is unchecked, so a wrong type fails only where the result is
     * used.
     */
    private <T extends View> T doFindViewById(String defType, String id) {
        View v = this.findViewById(this.getResourceId(defType, id));
        if (v == null) {
            OnePassLogger.e("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + id);
        }

        return (T)v;
    }

    /**
     * Passes configuration changes, such as rotation, on to m_tkMngr.f().
     */
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.m_tkMngr != null) {
            this.m_tkMngr.f();
        }
    }

    public void setAuthnrErrorListener(IOPAuthnrErrorListener mErrorListener) {
        this.mErrorListener = mErrorListener;
    }

    public void setAuthnrStatusListener(IOPAuthnrStatusListener mStatusListener) {
        this.mStatusListener = mStatusListener;
    }

    public IOPAuthnrErrorListener getAuthnrErrorListener() {
        return this.mErrorListener;
    }

    public IOPAuthnrStatusListener getAuthnrStatusListener() {
        return this.mStatusListener;
    }

    public Context getBaseContext() {
        return this.mContext;
    }

    /**
     * True until doFinish starts; it is reset to true only by process().
     */
    public boolean isInputMode() {
        return !this.mIsFinished;
    }

    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    /**
     * If the view leaves the window before a result was sent, it disables input and cancels, so
     * the receiver still gets resultCode 1.
     */
    public void onDetachedFromWindow() {
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        super.onDetachedFromWindow();
        if (this.mIsFinished) {
            OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        } else {
            this.enableViews(false);
            this.doCancel();
            OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        }

    }

    /**
     * Lets only the first result through; later calls are logged and dropped. With an animation
     * type set and the container still attached, the exit animation plays and _doFinish runs when
     * it ends; otherwise _doFinish runs at once.
     */
    private void doFinish(Bundle bundle) {
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        if (this.mIsFinished) {
            OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        } else {
            this.mIsFinished = true;
            if (this.mPinDesign.getAnimationType() != OMSPinDesign.AnimationType.NONE && this.mLayoutPinContainer.isAttachedToWindow()) {
                this.endAnimation(bundle);
            } else {
                this._doFinish(bundle);
            }

            OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        }
    }

    /**
     * Tears down and reports in a fixed order. It stops input and the timer and resets the
     * messages. It clears the keypad without showing it and resets the state. Then release() drops
     * the keys, speech and context. After that the status listener is told, and the result bundle
     * goes to the receiver under "data" with DIALOG_RESULT.
     */
    private void _doFinish(Bundle bundle) {
        this.enableViews(false);
        this.stopPinCancelTimer();
        this.initViewData();
        // The keypad must be cleared before release(), because release() sets m_tkMngr to null.
        this.clearKeyPad(false);
        this.initData(this.getMode());
        this.release();
        if (this.mStatusListener != null) {
            OnePassLogger.i("NewPinCustomView", oms_gb.D(""), oms_ni.D(""));
            // Passes this view, 4 and no data to the status listener; it is skipped when no
            // listener is set.
            this.mStatusListener.onAuthnrFinish(this, 4, null);
            OnePassLogger.i("NewPinCustomView", oms_gb.D(""), oms_ni.D(""));
        }

        OnePassLogger.i("NewPinCustomView", oms_gb.D(""), oms_ni.D(""));
        // With no receiver the result is only logged, so a caller that never set one gets nothing
        // back.
        if (this.mResultReceiver == null) {
            OnePassLogger.w("NewPinCustomView", oms_gb.D(""), oms_ni.D(""));
            OnePassLogger.d("NewPinCustomView", oms_gb.D(""), oms_ni.D(""));
        } else {
            this.sendPinEvent(oms_gb.D(""), oms_ni.D(""));
            Bundle mBundle = new Bundle();
            mBundle.putBundle("data", bundle);
            this.mResultReceiver.send(ASMProcessorActivity.DIALOG_RESULT, mBundle);
        }

    }

    /**
     * Drops the keypad manager and the loaded flag, clears the three stored secure keys through
     * ByteUtils.clear, and stops and shuts down text-to-speech. Errors there are logged. It also
     * sets the context to null, so process() must supply a new one before reuse.
     */
    public void release() {
        OnePassLogger.i("NewPinCustomView", "release", oms_ni.D(""));
        this.m_tkMngr = null;
        this.mViewLoaded = false;
        ByteUtils.clear(this.re_secureKey);
        ByteUtils.clear(this.re_secureKey2);
        ByteUtils.clear(this.re_secureKey3);
        if (this.mTts != null) {
            try {
                this.mTts.stop();
                this.mTts.shutdown();
            } catch (Exception e) {
                OnePassLogger.e("NewPinCustomView", "release", oms_gb.D("") + e.getMessage());
            }
        }

        this.mTts = null;
        this.setBaseContext(null);
    }

    /**
     * Handles one wrong PIN. With the server verify count on, the failure is reported and
     * resHandler decides what comes next. Otherwise the local count grows and a counted message is
     * shown when more than one try is allowed. When the count reaches the verify count, the dialog
     * ends.
     */
    private void onAuthFail() {
        OnePassLogger.d("NewPinCustomView", oms_gb.D(""), oms_ni.D(""));
        if (OMSManager.IsUseVerifyCountFromServer()) {
            LocalFailCountContext context = new LocalFailCountContext();
            context.sendToServerFailAuth(this.mContext, this.mAddInfo, this.resHandler);
        } else {
            ++this.mLocalFailCnt;
            this.sendPinEvent(oms_gb.D(""), this.mPinDesign.getPinFailMsg(this.mContext));
            // With a verify count below 2 no count message is shown, because there is no further
            // try to count down.
            if (this.mPinDesign.getVerifyCount() < 2) {
                if (this.mTxMtkWongCount != null) {
                    this.mTxMtkWongCount.setVisibility(INVISIBLE);
                }

                this.showErrorIcon(false);
            } else {
                this.showErrorMsg(this.mPinDesign.getPinFailMsgCntStr(this.mLocalFailCnt, this.mPinDesign.getVerifyCount(), this.mContext), this.mPinDesign.getShowErrorMsgType(), false);
            }

            // For example, with a verify count of 5 the fifth local failure calls
            // onVerifyFail(null), which gives resultCode 5. Earlier failures return to the first
            // entry stage.
            if (this.mLocalFailCnt == this.mPinDesign.getVerifyCount()) {
                this.onVerifyFail(null);
                return;
            } else {
                OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
                this.onClickIndex = 0;
            }
        }

        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
    }

    /**
     * Ends with resultCode -1. It is used for reply parsing errors, unknown lock data and a failed
     * certificate PIN setup.
     */
    private void onError() {
        OnePassLogger.d("NewPinCustomView", oms_gb.D(""), oms_ni.D(""));
        Bundle bundle = new Bundle();
        bundle.putInt(oms_gb.D(""), 2);
        bundle.putInt("resultCode", -1);
        this.doFinish(bundle);
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
    }

    /**
     * Ends with resultCode 6 and puts the server or transport error code beside it in the bundle.
     */
    private void onNetWorkFail(int errorCode) {
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + errorCode);
        Bundle bundle = new Bundle();
        bundle.putInt(oms_ni.D(""), 2);
        bundle.putInt("resultCode", 6);
        bundle.putInt(oms_gb.D(""), errorCode);
        this.doFinish(bundle);
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
    }

    /**
     * Ends with resultCode 5. The server's lock status JSON is added under "lockstatusinfo" only
     * when one was given, as in the resHandler path; the local path passes null.
     */
    private void onVerifyFail(String lockStatusInfo) {
        OnePassLogger.d("NewPinCustomView", oms_gb.D(""), oms_ni.D(""));
        OnePassLogger.i("NewPinCustomView", oms_gb.D(""), oms_ni.D("") + lockStatusInfo);
        Bundle bundle = new Bundle();
        bundle.putInt(oms_gb.D(""), 2);
        if (lockStatusInfo != null) {
            bundle.putString("lockstatusinfo", lockStatusInfo);
        }

        bundle.putInt("resultCode", 5);
        this.doFinish(bundle);
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
    }

    /**
     * Lets the user try again after a server-counted failure. It shows the plain fail message when
     * localFailType is 0 and the counted message otherwise, then clears and reopens the keypad.
     * The two steps are skipped when the verify count is below 2.
     */
    private void reInputPin(int verifyCount, int localFailCnt, int lockStatus, int localFailType) {
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        this.onClickIndex = 0;
        if (this.mPinDesign.getVerifyCount() < 2) {
            if (this.mTxMtkWongCount != null) {
                this.mTxMtkWongCount.setVisibility(INVISIBLE);
            }

            this.showErrorIcon(false);
        } else {
            // For example, localFailCnt 2 and verifyCount 5 with a non-zero type gives the counted
            // message built from 2 and 5.
            String failMsg = localFailType == 0 ? this.mPinDesign.getPinFailMsg(this.mContext) : this.mPinDesign.getPinFailMsgCntStr(localFailCnt, verifyCount, this.mContext);
            this.showErrorMsg(failMsg, this.mPinDesign.getShowErrorMsgType(), false);
        }

        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        this.clearKeyPad();
        this.startKeyPad();
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
    }

    /**
     * Loads the stored record for addinfo's "key_id". It decrypts the SR with the "PinKeystoreRSA"
     * key, then uses the SR to decrypt the stored hash. It returns these together with the stored
     * encrypted hash for onSuccess to compare.
     */
    private Bundle authCertificatePin() {
        Bundle retBundle = new Bundle();
        PinDBHelper helper = new PinDBHelper(this.getApplicationContext());
        PinDBData dbData = helper.getData(this.mAddInfo.getString("key_id"));
        this.mPinUtil = PinUtil.getInstance(this.getApplicationContext());
        byte[] realSR = this.mPinUtil.decryptSR("PinKeystoreRSA", dbData.getEncSR());
        byte[] encHashedData = this.mPinUtil.decryptHash(realSR, dbData.getEncHash());
        retBundle.putByteArray("strSR", realSR);
        retBundle.putByteArray("", encHashedData);
        retBundle.putByteArray("", dbData.getEncHash());
        return retBundle;
    }

    /**
     * Prepares a certificate PIN. It creates the keystore keys if they are missing, makes a new SR
     * and encrypts it with "PinKeystoreRSA". It encrypts and hashes the PIN with the plain SR. It
     * returns null when key creation fails or throws, or when either encryption gives nothing;
     * onSuccess then finishes through onError.
     */
    private Bundle registCertificatePin(byte[] plainData) {
        Bundle retBundle = new Bundle();
        PinDBHelper helper = new PinDBHelper(this.getApplicationContext());
        helper.getData(this.mAddInfo.getString("key_id"));
        this.mPinUtil = PinUtil.getInstance(this.getApplicationContext());
        if (!this.mPinUtil.isKeyExist()) {
            try {
                boolean genSR = this.mPinUtil.createNewKeys(this.getApplicationContext());
                if (!genSR) {
                    OnePassLogger.w("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
                    OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
                    return null;
                }
            } catch (Exception e) {
                OnePassLogger.e("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + e.getMessage());
                OnePassLogger.e("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
                OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
                return null;
            }
        }

        // The plain SR is used only for encryptAndHash; only its encrypted form goes into the
        // returned bundle.
        byte[] sr = this.mPinUtil.makeSR();
        byte[] encryptSR = this.mPinUtil.encryptSR("PinKeystoreRSA", sr);
        if (encryptSR != null && encryptSR.length > 0) {
            byte[] encryptHashed = this.mPinUtil.encryptAndHash(plainData, sr);
            if (encryptHashed != null && !encryptHashed.equals("")) {
                retBundle.putByteArray("", encryptHashed);
                retBundle.putByteArray("", encryptSR);
                return retBundle;
            } else {
                OnePassLogger.w("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
                OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
                return null;
            }
        } else {
            OnePassLogger.w("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
            OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
            return null;
        }
    }

    /**
     * Maps a digit count from 1 to 6 to a length string resource. Any other count, for example 7,
     * gives an empty string, so only the suffix is spoken.
     */
    private String changeLengthCheckString(int length) {
        String Msg_str = "";
        switch (length) {
            case 1:
                Msg_str = this.getString(this.getResourceId(oms_gb.D(""), oms_ni.D("")));
                break;
            case 2:
                Msg_str = this.getString(this.getResourceId(oms_gb.D(""), oms_ni.D("")));
                break;
            case 3:
                Msg_str = this.getString(this.getResourceId(oms_gb.D(""), oms_ni.D("")));
                break;
            case 4:
                Msg_str = this.getString(this.getResourceId(oms_gb.D(""), oms_ni.D("")));
                break;
            case 5:
                Msg_str = this.getString(this.getResourceId(oms_gb.D(""), oms_ni.D("")));
                break;
            case 6:
                Msg_str = this.getString(this.getResourceId(oms_gb.D(""), oms_ni.D("")));
        }

        return Msg_str;
    }

    /**
     * Marks the dot for the digit just counted (index mInputCount - 1) with tag true and the check
     * background; done() later reads these tags.
     */
    private void checkPin() {
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        int checkIndex = this.mInputCount - 1;
        if (this.mPinItems[checkIndex] != null) {
            this.mPinItems[checkIndex].setTag(true);
            this.mPinItems[checkIndex].setBackgroundResource(this.checkPinResId());
        }

        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
    }

    /**
     * With all set, every dot is reset to tag false and the uncheck background. Otherwise only the
     * dot at mInputCount - 1 is reset, so callers must reset it before lowering the count.
     */
    private void unCheckPin(boolean all) {
        OnePassLogger.d("NewPinCustomView", oms_gb.D(""), oms_ni.D(""));
        OnePassLogger.i("NewPinCustomView", oms_gb.D(""), oms_ni.D("") + all);
        int i;
        if (all) {
            for (i = 0; i < this.mPinItems.length; ++i) {
                if (this.mPinItems[i] != null) {
                    this.mPinItems[i].setTag(false);
                    this.mPinItems[i].setBackgroundResource(this.uncheckPinResId());
                }
            }

            OnePassLogger.d("NewPinCustomView", oms_gb.D(""), oms_ni.D(""));
        } else {
            i = this.mInputCount - 1;
            if (this.mPinItems[i] != null) {
                this.mPinItems[i].setTag(false);
                this.mPinItems[i].setBackgroundResource(this.uncheckPinResId());
            }

            OnePassLogger.d("NewPinCustomView", oms_gb.D(""), oms_ni.D(""));
        }

    }

    /**
     * Uses the design's check resource when it is positive and otherwise looks one up by name.
     * uncheckPinResId below follows the same rule.
     */
    private int checkPinResId() {
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        if (this.mPinDesign.getPinCheckResId() > 0) {
            OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
            return this.mPinDesign.getPinCheckResId();
        } else {
            OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
            OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
            return this.getResourceId(oms_ni.D(""), oms_gb.D(""));
        }
    }

    private int uncheckPinResId() {
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        if (this.mPinDesign.getPinUncheckResId() > 0) {
            OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
            return this.mPinDesign.getPinUncheckResId();
        } else {
            OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
            OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
            return this.getResourceId(oms_ni.D(""), oms_gb.D(""));
        }
    }

    /**
     * Stores the entry in the slot for the current stage, then decides how far to check it.
     * Authentication and the registration second entry succeed at once, because onSuccess does the
     * real verification or comparison. Every other entry is decrypted and tested against the
     * design rules, the reuse history and an optional external validator.
     */
    private void checkPinCode(Bundle bundle, int mode, IOnePassPinValidateResultCallback callback) {
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        String chperText = bundle.getString(oms_ni.D(""));
        bundle.getString(oms_gb.D(""));
        byte[] auth_secureKey = bundle.getByteArray(oms_ni.D(""));
        int auth_dataLength = bundle.getInt(oms_gb.D(""), 0);
        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + bundle);
        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + mode);
        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + this.onClickIndex);
        if (this.onClickIndex == 0) {
            this.re_chpherText = chperText;
            this.re_dataLength = auth_dataLength;
            this.re_secureKey = auth_secureKey;
        } else if (this.onClickIndex == 1) {
            this.re_chpherText2 = chperText;
            this.re_dataLength2 = auth_dataLength;
            this.re_secureKey2 = auth_secureKey;
        } else if (this.onClickIndex == 2) {
            this.re_chpherText3 = chperText;
            this.re_dataLength3 = auth_dataLength;
            this.re_secureKey3 = auth_secureKey;
        }

        if (mode == this.MODE_AUTH) {
            OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + mode);
            callback.onSuccess(null);
            OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        } else if (mode != this.MODE_REGIST || this.onClickIndex == 0) {
            byte[] pw = null;

            h_2 tk;
            try {
                // The cipher text is decrypted with the entry's secure key into a buffer of the
                // plain length. A false result is marked as a failure, but the rule checks below
                // still run.
                tk = new h_2(oms_ni.D(""));
                tk.a(auth_secureKey);
                pw = new byte[auth_dataLength];
                boolean pwResult = true;
                String errorMsg = "";
                if (!tk.a(chperText, pw)) {
                    OnePassLogger.e("NewPinCustomView", oms_gb.D(""), oms_ni.D(""));
                    errorMsg = oms_gb.D("");
                    pwResult = false;
                }

                // Each rule is checked only when the design forbids that kind of PIN. A later
                // failing rule overwrites errorMsg, so when both the consecutive and the
                // same-digit rules fail, the same-digit message is reported.
                if (!this.mPinDesign.isUseConsecutivePin()) {
                    if (ASMCheckUtility.checkSeqA(pw, this.mPinDesign.getPwSeqLength())) {
                        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
                    } else {
                        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
                        pwResult = false;
                        errorMsg = this.mPinDesign.getPinConsecutiveStr(this.mContext);
                    }
                }

                if (!this.mPinDesign.isUseSamePin()) {
                    if (ASMCheckUtility.passwd_count_same(pw, this.mPinDesign.getPwSameLength())) {
                        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
                    } else {
                        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
                        pwResult = false;
                        errorMsg = this.mPinDesign.getPinSameStr(this.mContext);
                    }
                }

                OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + pwResult);
                if (pwResult) {
                    // With a reuse count above zero, the passcode derived from this PIN is checked
                    // against the history for addinfo's site and user. A match rejects the PIN
                    // with the reuse message before any validator runs.
                    if (this.mPinDesign.getPinReuseCount() > 0) {
                        OPHistoryManager historyManager = new OPHistoryManager(this.mContext);
                        byte[] wrapKey = this.getRealWrapKey(this.mAaid, pw);
                        boolean isReUse = historyManager.isEnableReUsePassCode("", this.mAddInfo.getString("site_id"), this.mAddInfo.getString(""), this.mAddInfo.getString("userid"), this.getRealPassCode(wrapKey));
                        if (isReUse) {
                            callback.onError(this.mPinDesign.getPinReuseMsg(this.mContext), null);
                            return;
                        }
                    }

                    // The external validator is given this view as its callback and so ends in
                    // onSuccess or onError. The finally block below zeroes pw when onValidate
                    // returns, so a validator has to copy the bytes if it uses them later.
                    if (OMSPinManager.GetValidator() != null && this.onClickIndex == 0) {
                        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
                        OMSPinManager.GetValidator().onValidate(pw, this);
                    } else {
                        callback.onSuccess(null);
                    }
                } else {
                    callback.onError(errorMsg, null);
                }
            } catch (Exception e) {
                OnePassLogger.e("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + e.getMessage());
                callback.onError(e.getMessage(), null);
            } finally {
                if (pw != null) {
                    Arrays.fill(pw, (byte) 0);
                }
            }

            OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        } else {
            OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + mode);
            callback.onSuccess(null);
            OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        }
    }

    /**
     * Decrypts one stored entry into a buffer of the given length and returns it. A false decrypt
     * result is only logged, so the buffer is still returned. An exception after the buffer was
     * made also returns it, and an earlier one returns null.
     */
    private byte[] getPlainData(String value, byte[] key, int length) {
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        byte[] outValue = null;

        try {
            h_2 tk = new h_2(oms_ni.D(""));
            tk.a(key);
            outValue = new byte[length];
            boolean isDecrypted = tk.a(value, outValue);
            if (!isDecrypted) {
                OnePassLogger.w("NewPinCustomView", oms_gb.D(""), oms_ni.D(""));
            }
        } catch (Exception e) {
            OnePassLogger.e("NewPinCustomView", oms_gb.D(""), oms_ni.D("") + e.getMessage());
        }

        OnePassLogger.d("NewPinCustomView", oms_gb.D(""), oms_ni.D(""));
        return outValue;
    }

    /**
     * Derives the 32-argument key from the PIN bytes and addinfo's "wrap_key" bytes with the
     * arguments 1024 and 32. A CryptoException gives null.
     */
    private byte[] getRealWrapKey(byte[] aaid, byte[] authKey) {
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        KeyDeriver cryptoUtility = new KeyDeriver();

        try {
            OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
            return cryptoUtility.deriveKey(authKey, this.mAddInfo.getByteArray("wrap_key"), 1024, 32);
        } catch (CryptoException e) {
            OnePassLogger.e("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + e.getMessage());
            OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
            return null;
        }
    }

    /**
     * Derives the setup wrap key from the internal key followed by authKey, with fixed literal
     * bytes and the same 1024 and 32 arguments. For example, a 16-byte internal key and a 32-byte
     * authKey give a 48-byte input with the internal key first. A CryptoException gives null.
     */
    private byte[] getRealWrapKeyForSetup(byte[] aaid, byte[] authKey) {
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        KeyDeriver cryptoUtility = new KeyDeriver();

        try {
            byte[] internalKey = ASMUtility.GetRealWrapKey(this.getApplicationContext());
            byte[] expandAuthKey = new byte[internalKey.length + authKey.length];
            System.arraycopy(internalKey, 0, expandAuthKey, 0, internalKey.length);
            System.arraycopy(authKey, 0, expandAuthKey, internalKey.length, authKey.length);
            OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
            return cryptoUtility.deriveKey(expandAuthKey, "dalleria".getBytes(), 1024, 32);
        } catch (CryptoException e) {
            OnePassLogger.e("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + e.getMessage());
            OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
            return null;
        }
    }

    /**
     * Encrypts fixed literal bytes under the wrap key. The result is the passcode used in the
     * reuse history and, at registration, returned to the caller. A TlvException gives null.
     */
    private byte[] getRealPassCode(byte[] wrapKey) {
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));

        try {
            return SecureRandomSource.encrypt(wrapKey, "dalleria".getBytes());
        } catch (TlvException e) {
            OnePassLogger.e("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + e.getMessage());
            OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
            return null;
        }
    }

    /**
     * True only when both PINs are non-empty and equal byte for byte. For example, two nulls are
     * equal to Arrays.equals, but isValid is false, so the result is false after a toast.
     */
    private boolean comparePinNumber(byte[] firstPin, byte[] secondPin) {
        OnePassLogger.d("NewPinCustomView", oms_gb.D(""), oms_ni.D(""));
        boolean result = false;
        boolean isValid = true;
        if (firstPin == null || firstPin.length <= 0 || secondPin == null || secondPin.length <= 0) {
            OnePassLogger.w("NewPinCustomView", oms_gb.D(""), oms_ni.D(""));
            Toast.makeText(this.mContext, this.getString(this.getResourceId(oms_gb.D(""), oms_ni.D(""))), Toast.LENGTH_LONG).show();
            isValid = false;
        }

        if (!Arrays.equals(firstPin, secondPin)) {
            OnePassLogger.w("NewPinCustomView", oms_gb.D(""), oms_ni.D(""));
        } else {
            result = isValid;
        }

        OnePassLogger.d("NewPinCustomView", oms_gb.D(""), oms_ni.D(""));
        return result;
    }

    /**
     * Speaks only while accessibility and touch exploration are on and the API level is 21 or
     * higher. QUEUE_FLUSH drops any speech still queued, so the newest message wins.
     */
    private void speakText(String text) {
        if (this.mManager.isEnabled() && this.mManager.isTouchExplorationEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            OnePassLogger.d("NewPinCustomView", oms_gb.D(""), oms_ni.D(""));
            OnePassLogger.i("NewPinCustomView", oms_gb.D(""), oms_ni.D("") + text);
            this.mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
            OnePassLogger.d("NewPinCustomView", oms_gb.D(""), oms_ni.D(""));
        }

    }

    /**
     * Sets the spoken description of the dot container: one string when empty, or the length
     * string plus a suffix, for example the 3-digit string when three digits are entered.
     */
    private void checkPinLengthVoice(View view) {
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + this.mInputCount);
        String voiceStr = "";
        String LengthCheckStr;
        if (this.mInputCount == 0) {
            voiceStr = this.getString(this.getResourceId(oms_ni.D(""), oms_gb.D("")));
            view.setContentDescription(voiceStr);
        } else if (this.mInputCount > 0) {
            LengthCheckStr = this.changeLengthCheckString(this.mInputCount);
            voiceStr = voiceStr + LengthCheckStr + this.getString(this.getResourceId(oms_ni.D(""), oms_gb.D("")));
            view.setContentDescription(voiceStr);
        }

        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + voiceStr);
    }

    /**
     * Validator callback for a rejected PIN. The message is spoken and then shown inline with the
     * icon, with the reset scheduled after 1600 ms, or as a long toast. It is reported as an event
     * and the keypad is cleared and reopened, so the user can try again at once.
     */
    public void onError(String message, Bundle extras) {
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + message);
        this.speakText(message);
        if (this.mPinDesign.getShowErrorMsgType() == 1) {
            if (this.mTxMtkWongCount != null) {
                this.mTxMtkWongCount.setVisibility(VISIBLE);
                this.mTxMtkWongCount.setText(message);
            }

            this.showErrorIcon(true);
            this.hideWongCount(false);
        } else {
            Toast.makeText(this.mContext, message, Toast.LENGTH_LONG).show();
        }

        this.sendPinEvent(message);
        this.clearKeyPad();
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
    }

    /**
     * Validator callback for an accepted entry. In authentication it verifies the PIN and either
     * finishes with the wrap key or starts the failure path. In registration it moves to the
     * second entry, or compares the two entries and finishes with the new keys. Change mode does
     * nothing here apart from the flag reset at the end.
     */
    public void onSuccess(Bundle bundle) {
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + this.current_Request);
        String aaid = this.mAddInfo.getString("aaid");
        Bundle resultBundle = new Bundle();
        int verifyResult = 1;
        if (this.current_Request != this.MODE_REGIST) {
            if (this.current_Request == this.MODE_AUTH) {
                byte[] plainData = this.getPlainData(this.re_chpherText, this.re_secureKey, this.re_dataLength);
                byte[] wrapKey = null;
                // The aaid string from addinfo chooses the certificate PIN path, which checks a
                // hash kept in the PIN database, or the path that checks data decrypted with the
                // derived wrap key.
                if (aaid.equals("")) {
                    Bundle certBundle = this.authCertificatePin();
                    byte[] hashData = certBundle.getByteArray("");
                    byte[] sr = certBundle.getByteArray("strSR");
                    byte[] encHash = certBundle.getByteArray("");
                    // The hash stored for the certificate PIN must match the one mPinUtil computes
                    // from this PIN and the SR. The wrap key is then derived from the stored
                    // encrypted hash rather than from the PIN.
                    if (ByteUtils.equalBytes(hashData, this.mPinUtil != null ? this.mPinUtil.getKey(plainData, sr) : null)) {
                        wrapKey = this.getRealWrapKeyForSetup(this.mAaid, encHash);
                    } else {
                        verifyResult = 0;
                    }
                } else {
                    wrapKey = this.getRealWrapKey(this.mAaid, plainData);
                    byte[] storedData = new PinDBHelper(this.getApplicationContext()).select(this.mAddInfo.getString("key_id"));
                    try {
                        // The PIN is accepted only when the record stored for "key_id" decrypts
                        // under the PIN-derived wrap key to the same fixed literal bytes that
                        // getRealPassCode encrypts. A decrypt error counts as a wrong PIN.
                        if (!Arrays.equals("dalleria".getBytes(), SecureRandomSource.decrypt(wrapKey, storedData))) {
                            OnePassLogger.w("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
                            verifyResult = 0;
                        }
                    } catch (TlvException e) {
                        OnePassLogger.e("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + e.getMessage());
                        OnePassLogger.e("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
                        verifyResult = 0;
                    }
                }

                // The plain PIN is cleared before the result is handled, on both the success and
                // the failure path.
                ByteUtils.clear(plainData);
                if (verifyResult == 0) {
                    // The failure background is painted on every dot only when it differs from the
                    // check background; otherwise the dots keep their checked look.
                    if (this.mPinDesign.getPinFailResId() != this.mPinDesign.getPinCheckResId()) {
                        for (int index = 0; index < this.mPinItems.length; ++index) {
                            if (this.mPinItems[index] != null) {
                                this.mPinItems[index].setBackgroundResource(this.mPinDesign.getPinFailResId());
                            }
                        }
                    }

                    // The shake animation is loaded once and reused. Its listener calls onAuthFail
                    // when it ends, so the fail count only changes after the shake.
                    if (this.mPinDesign.isPinFailShakeAnimation()) {
                        if (this.mShakeAni == null) {
                            this.mShakeAni = AnimationUtils.loadAnimation(this.mContext, this.getResourceId(oms_ni.D(""), oms_gb.D("")));
                            this.mShakeAni.setAnimationListener(this.mAnimationListener);
                        }

                        ((LinearLayout) this.doFindViewById(oms_ni.D(""), oms_gb.D(""))).startAnimation(this.mShakeAni);
                    } else {
                        this.onAuthFail();
                    }
                } else {
                    // Finishes with the wrap key, the value 2 and resultCode 0; the wrap key may
                    // be null when key derivation failed.
                    resultBundle.putByteArray(oms_ni.D(""), wrapKey);
                    resultBundle.putInt(oms_gb.D(""), 2);
                    resultBundle.putInt("resultCode", 0);
                    this.doFinish(resultBundle);
                }
            }
        } else if (this.onClickIndex == 0) {
            this.onClickIndex = 1;
            this.clearKeyPad();
            this.setHelpMessage(this.mPinDesign.getPinReInputStr(this.mContext));
            this.speakText(this.mPinDesign.getPinReInputStr(this.mContext));
            this.startKeyPad();
        } else if (this.onClickIndex == 1) {
            byte[] plainData = this.getPlainData(this.re_chpherText, this.re_secureKey, this.re_dataLength);
            byte[] plainData2 = this.getPlainData(this.re_chpherText2, this.re_secureKey2, this.re_dataLength2);
            boolean isSamePin = this.comparePinNumber(plainData, plainData2);
            OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + isSamePin);
            // On a mismatch both entries are thrown away and registration starts again from the
            // first entry, with the not-same message and the input prompt shown again.
            if (!isSamePin) {
                OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
                this.onClickIndex = 0;
                this.showErrorMsg(this.mPinDesign.getPinNotSameStr(this.mContext), this.mPinDesign.getShowErrorMsgType(), true);
                this.clearKeyPad();
                this.startKeyPad();
                ByteUtils.clear(plainData);
                ByteUtils.clear(plainData2);
            } else {
                new Bundle();
                byte[] realWrapKey;
                // The certificate path returns the encrypted SR and hash and a wrap key derived
                // from that hash. A failed setup clears both PIN buffers and finishes with
                // resultCode -1.
                if (aaid.equals("")) {
                    Bundle certBundle = this.registCertificatePin(plainData);
                    if (certBundle == null) {
                        ByteUtils.clear(plainData);
                        ByteUtils.clear(plainData2);
                        this.onError();
                        return;
                    }
                    byte[] encHash = certBundle.getByteArray("");
                    byte[] encSR = certBundle.getByteArray("");
                    realWrapKey = this.getRealWrapKeyForSetup(this.mAaid, encHash);
                    resultBundle.putByteArray("", encSR);
                    resultBundle.putByteArray("", encHash);
                } else {
                    realWrapKey = this.getRealWrapKey(this.mAaid, plainData);
                    byte[] realPassCode = this.getRealPassCode(realWrapKey);
                    resultBundle.putByteArray("", realPassCode);
                    // The new passcode goes into the reuse history only when reuse checking is on,
                    // so the check in checkPinCode sees it on the next change.
                    if (this.mPinDesign.getPinReuseCount() > 0) {
                        new OPHistoryManager(this.mContext).updatePasscode("", this.mAddInfo.getString("site_id"), this.mAddInfo.getString(""), this.mAddInfo.getString("userid"), realPassCode, this.mPinDesign.getPinReuseCount());
                    }
                }

                resultBundle.putByteArray(oms_ni.D(""), realWrapKey);
                resultBundle.putInt(oms_gb.D(""), 1);
                resultBundle.putInt("resultCode", 0);
                ByteUtils.clear(plainData);
                ByteUtils.clear(plainData2);
                this.doFinish(resultBundle);
            }
        }

        // Always runs, so the next startKeyPad or touch makes a full showTransKeyPad call.
        this.mCalledCtrlKeypad = false;
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
    }

    /**
     * Only an ACTION_DOWN while the keypad is not shown is handled and consumed. The first time it
     * opens the keypad and empties the dots; later it just makes the keypad view visible. Every
     * other event returns false.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && !this.mIsViewCtrlKeypad) {
            if (!this.mCalledCtrlKeypad) {
                this.mMainEditText.requestFocus();
                this.showTransKeyPad(4);
                this.mCalledCtrlKeypad = true;
                this.unCheckPin(true);
            } else {
                View keypadView = this.doFindViewById(oms_gb.D(""), oms_ni.D(""));
                keypadView.setVisibility(VISIBLE);
            }

            this.mIsViewCtrlKeypad = true;
            return true;
        }

        return false;
    }

    public void onAuthnrCancel() {
        this.doCancel();
    }

    /**
     * Maps a shown message to an event name by checking, in order, whether it contains one of the
     * design's strings or "Hide". The first match wins, so a message containing both the fail
     * message and the input prompt maps to the fail event. With no match the name is null and
     * nothing is sent.
     */
    private void sendPinEvent(String message) {
        if (this.mErrorListener != null) {
            String event = null;
            if (message.contains(this.mPinDesign.getPinConsecutiveStr(this.mContext))) {
                event = oms_ni.D("");
            } else if (message.contains(this.mPinDesign.getPinSameStr(this.mContext))) {
                event = oms_gb.D("");
            } else if (message.contains(this.mPinDesign.getPinNotSameStr(this.mContext))) {
                event = oms_ni.D("");
            } else if (message.contains(this.mPinDesign.getPinFailMsg(this.mContext))) {
                event = oms_gb.D("");
            } else if (message.contains(this.mPinDesign.getPinReInputStr(this.mContext))) {
                event = oms_ni.D("");
            } else if (message.contains(this.mPinDesign.getPinInputStr(this.mContext))) {
                event = oms_gb.D("");
            } else if (message.contains("Hide")) {
                event = oms_ni.D("");
            }

            this.sendPinEvent(event, message);
        }

    }

    /**
     * Sends a named event to the error listener with the value 4. A null or empty name, or no
     * listener, sends nothing.
     */
    private void sendPinEvent(String name, String msg) {
        OnePassLogger.i("NewPinCustomView", oms_gb.D(""), oms_ni.D(""));
        OnePassLogger.i("NewPinCustomView", oms_gb.D(""), oms_ni.D("") + msg);
        if (this.mErrorListener == null) {
            return;
        }

        if (name != null && !name.isEmpty()) {
            Bundle errLockData = null;
            // Only the event name matched here carries a Bundle with the local fail count and the
            // design's verify count.
            if (oms_gb.D("").equals(name)) {
                errLockData = new Bundle();
                errLockData.putInt(oms_ni.D(""), this.mLocalFailCnt);
                errLockData.putInt(oms_gb.D(""), this.mPinDesign.getVerifyCount());
            }

            this.mErrorListener.onAuthnrError(name, msg, 4, errLockData);
        } else {
            OnePassLogger.i("NewPinCustomView", oms_gb.D(""), oms_ni.D(""));
        }

    }

    /**
     * Cancels any running countdown and starts a new one only when the design's standby time is
     * positive; 0 turns the timeout off.
     */
    private void setCancelTimerEvent() {
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        this.stopPinCancelTimer();
        if (this.mPinDesign.getStandbyTimer() > 0) {
            this.startPinCancelTimer();
        }

        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
    }

    /**
     * The countdown is in seconds: a standby time of 30 schedules the task after 30000 ms. The
     * task only posts PIN_CANCEL_TIMER, so doCancel runs in mNewPinHandler.
     */
    private void startPinCancelTimer() {
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        this.stopPinCancelTimer();
        this.mTimerTask = new TimerTask() {
            public void run() {
                NewPinCustomView.this.mNewPinHandler.sendEmptyMessage(PIN_CANCEL_TIMER);
            }
        };
        this.mTimer = new Timer();
        this.mTimer.schedule(this.mTimerTask, (long) (this.mPinDesign.getStandbyTimer() * 1000));
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
    }

    /**
     * Cancels both the Timer and the task and clears the references, so a timeout from an earlier
     * request cannot fire into this one.
     */
    private void stopPinCancelTimer() {
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        if (this.mTimer != null) {
            this.mTimer.cancel();
            this.mTimer = null;
        }

        if (this.mTimerTask != null) {
            this.mTimerTask.cancel();
            this.mTimerTask = null;
        }

        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
    }

    /**
     * Removes every child before inflating, so a rebuild from process() never stacks two layouts
     * inside this view.
     */
    private void setContentView(int layoutRes) {
        OnePassLogger.i("NewPinCustomView", oms_gb.D(""), oms_ni.D(""));
        this.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(oms_gb.D(""));
        inflater.inflate(layoutRes, this, true);
        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
    }

    /**
     * Looks up a resource id by type and name in the host package; getIdentifier gives 0 when
     * nothing matches.
     */
    private int getResourceId(String defType, String name) {
        return this.getResources().getIdentifier(name, defType, this.mContext.getPackageName());
    }

    private String getString(int resid) {
        return this.mContext.getString(resid);
    }

    /**
     * Shows the keypad unless it already counts as shown. The first call after a clear runs
     * showTransKeyPad with type 4 and empties the dots; later calls only make the keypad view
     * visible again.
     */
    private void startKeyPad() {
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        if (this.mIsViewCtrlKeypad) {
            OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
            OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        } else {
            if (!this.mCalledCtrlKeypad) {
                this.mMainEditText.requestFocus();
                this.showTransKeyPad(4);
                this.mCalledCtrlKeypad = true;
                this.unCheckPin(true);
            } else {
                View v = this.doFindViewById(oms_ni.D(""), oms_gb.D(""));
                v.setVisibility(VISIBLE);
            }

            this.mIsViewCtrlKeypad = true;
            OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        }

    }

    /**
     * Asks m_tkMngr to show keypad type 4 using its own c() value, unless the request has
     * finished. It clears mIsDone so the coming entry can reach done().
     */
    private void showTransKeyPad(int type) {
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + type);
        if (!this.mIsFinished) {
            this.m_tkMngr.b(this.m_tkMngr.c());
            this.m_tkMngr.a(type);
            this.mIsDone = false;
        }

        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
    }

    /**
     * Cancels any pending pinErrorMsg before posting a new one 1600 ms ahead, so errors in quick
     * succession leave one reset timed from the last error.
     */
    private void hideWongCount(boolean isShowInputMsg) {
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        this.mIsShowInputMsg = isShowInputMsg;
        this.handler.removeCallbacks(this.pinErrorMsg);
        this.handler.postDelayed(this.pinErrorMsg, 1600L);
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
    }

    /**
     * Speaks the message, then shows it inline with the icon and sets mIsShowError, or shows it as
     * a short toast and, when asked, brings back the input prompt. It always reports the message
     * as an event.
     */
    private void showErrorMsg(String message, int type, boolean isShowInputMsg) {
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + message);
        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + type);
        OnePassLogger.i("NewPinCustomView", oms_ni.D(""), oms_gb.D("") + isShowInputMsg);
        this.speakText(message);
        if (type == 1) {
            this.mIsShowError = true;
            if (this.mTxMtkWongCount != null) {
                this.mTxMtkWongCount.setVisibility(VISIBLE);
                this.mTxMtkWongCount.setText(message);
            }

            this.showErrorIcon(true);
            this.sendPinEvent(message);
        } else {
            Toast.makeText(this.mContext, message, Toast.LENGTH_SHORT).show();
            this.sendPinEvent(message);
            if (isShowInputMsg) {
                this.setHelpMessage(this.mPinDesign.getPinInputStr(this.mContext));
                this.speakText(this.mPinDesign.getPinInputStr(this.mContext));
            }
        }

        // The typed digits are dropped, but the dots keep their look for now. With a separate
        // failure resource they are reset when pinErrorMsg runs; otherwise the keypad reopens at
        // once.
        this.clearKeyPadData();
        if (this.mPinDesign.getPinFailResId() != this.mPinDesign.getPinCheckResId()) {
            this.hideWongCount(isShowInputMsg);
        } else {
            this.startKeyPad();
        }

        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
    }

    /**
     * Drops the typed digits, empties every dot and marks the keypad as not shown. It reopens the
     * keypad only when bShowPad is true; _doFinish passes false so nothing is shown after the
     * request ends.
     */
    private void clearKeyPad(boolean bShowPad) {
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        this.mIsViewCtrlKeypad = false;
        if (this.m_tkMngr != null) {
            this.m_tkMngr.a();
        }

        this.mInputCount = 0;
        this.unCheckPin(true);
        this.mCalledCtrlKeypad = false;
        if (bShowPad) {
            this.startKeyPad();
        }

        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
    }

    /**
     * Like clearKeyPad but leaves the dots as they are and never reopens the keypad; showErrorMsg
     * relies on pinErrorMsg or startKeyPad to do that later.
     */
    private void clearKeyPadData() {
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        this.mIsViewCtrlKeypad = false;
        if (this.m_tkMngr != null) {
            this.m_tkMngr.a();
        }

        this.mInputCount = 0;
        this.mCalledCtrlKeypad = false;
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
    }

    private void clearKeyPad() {
        this.clearKeyPad(true);
    }

    /**
     * Resolves the enter and exit animation resources for DOWN_UP and UP_DOWN. Other types leave
     * mAnimStart and mAnimEnd unchanged.
     */
    private void setAnimation(OMSPinDesign.AnimationType type) {
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        switch (type) {
            case DOWN_UP:
                this.mAnimStart = this.getResourceId(oms_ni.D(""), oms_gb.D(""));
                this.mAnimEnd = this.getResourceId(oms_ni.D(""), oms_gb.D(""));
                break;
            case UP_DOWN:
                this.mAnimStart = this.getResourceId(oms_ni.D(""), oms_gb.D(""));
                this.mAnimEnd = this.getResourceId(oms_ni.D(""), oms_gb.D(""));
                break;
            default:
                break;
        }

        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
    }

    /**
     * Plays the exit animation on the container and sends the result from its end callback through
     * _doFinish.
     */
    private void endAnimation(final Bundle result) {
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
        if (this.mContext == null) {
            return;
        }

        this.mAnim = AnimationUtils.loadAnimation(this.mContext, this.mAnimEnd);
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                NewPinCustomView.this._doFinish(result);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        };
        this.mAnim.setAnimationListener(listener);
        this.mLayoutPinContainer.startAnimation(this.mAnim);
        OnePassLogger.d("NewPinCustomView", oms_ni.D(""), oms_gb.D(""));
    }

    /**
     * Returns this view, which cancels through onAuthnrCancel.
     */
    public IOPAuthnrCancelCallback getCancelCallback() {
        return this;
    }

    /**
     * Set up in the constructors and attached to the shake animation in onSuccess.
     */
    Animation.AnimationListener mAnimationListener;
    /**
     * The delayed error reset posted by hideWongCount and removed by input() and hideWongCount.
     */
    private Runnable pinErrorMsg;
    private OPHandler mNewPinHandler;
    /**
     * The handler given to LocalFailCountContext in onAuthFail; its reply decides between retry,
     * lock and error.
     */
    private OPHandler resHandler;
}
