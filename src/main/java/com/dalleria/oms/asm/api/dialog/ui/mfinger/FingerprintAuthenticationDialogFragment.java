/*
 * The fingerprint dialog. The host sets the manager and crypto object before showing it.
 * onCreateView builds the layout in code and creates the FingerprintUiHelper, whose callback
 * routes outcomes to the host activity. Success, lockout and cancel dismiss the dialog and then
 * notify the host; an error is passed on and the dialog stays open. onResume starts listening on
 * the sensor, and onPause stops it, so the sensor is held only while the dialog is in the
 * foreground.
 */
package com.dalleria.oms.asm.api.dialog.ui.mfinger;

import android.app.DialogFragment;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The dialog that waits for a finger on the sensor and reports the outcome to the activity that
 * shows it (a {@link FingerPrintInterface}) through {@link FingerprintUiHelper}.
 */
public class FingerprintAuthenticationDialogFragment extends DialogFragment {

    public enum Stage {
        FINGERPRINT_AUTH
    }

    private FingerprintManager mFingerprintManager;
    private FingerprintManager.CryptoObject mCryptoObject;
    /**
     * FINGERPRINT_AUTH is the enum's only value, so onResume starts listening whenever the helper
     * exists.
     */
    private Stage mStage = Stage.FINGERPRINT_AUTH;
    private String[] mOnScreenList;
    private FingerprintUiHelper mFingerprintUiHelper;

    public void setFingerprintManager(FingerprintManager fingerprintManager) {
        mFingerprintManager = fingerprintManager;
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        mCryptoObject = cryptoObject;
    }

    public void setStage(Stage stage) {
        mStage = stage;
    }

    public void setOnScreenList(String[] onScreenList) {
        mOnScreenList = onScreenList;
    }

    public FingerprintUiHelper getFingerprintUiHelper() {
        return mFingerprintUiHelper;
    }

    /**
     * Returns null when the host does not implement FingerPrintInterface; the callbacks then only
     * dismiss the dialog.
     */
    private FingerPrintInterface target() {
        return getActivity() instanceof FingerPrintInterface ? (FingerPrintInterface) getActivity() : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView icon = new ImageView(getActivity());
        TextView desc = new TextView(getActivity());
        TextView error = new TextView(getActivity());
        ImageView errorIcon = new ImageView(getActivity());
        Button cancel = new Button(getActivity());
        // Uses the platform's own cancel text.
        cancel.setText(android.R.string.cancel);
        layout.addView(icon);
        layout.addView(desc);
        layout.addView(errorIcon);
        layout.addView(error);
        layout.addView(cancel);

        // The helper exists only after the view is built, which is why onResume, onPause and
        // getFingerprintUiHelper can see null before then.
        mFingerprintUiHelper = new FingerprintUiHelper(mFingerprintManager, icon, desc, error, errorIcon, cancel,
                new FingerprintUiHelper.Callback() {
                    @Override
                    public void onAuthenticated() {
                        // The host is looked up before dismissing, while the fragment is still
                        // attached to it.
                        FingerPrintInterface t = target();
                        dismissAllowingStateLoss();
                        if (t != null) {
                            t.onOk();
                        }
                    }

                    @Override
                    public void onError(int newErrCode) {
                        // An error does not dismiss the dialog, so the user can try again.
                        FingerPrintInterface t = target();
                        if (t != null) {
                            t.passError(newErrCode);
                        }
                    }

                    @Override
                    public void onLockout() {
                        FingerPrintInterface t = target();
                        dismissAllowingStateLoss();
                        if (t != null) {
                            t.onLockout();
                        }
                    }

                    @Override
                    public void onCancel() {
                        FingerPrintInterface t = target();
                        dismissAllowingStateLoss();
                        if (t != null) {
                            t.onCancel();
                        }
                    }
                }, getActivity());
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Listening is stopped before the dismissal so the sensor is released at once.
                mFingerprintUiHelper.stopListening();
                FingerPrintInterface t = target();
                dismissAllowingStateLoss();
                if (t != null) {
                    t.onCancel();
                }
            }
        });
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The crypto object is whatever setCryptoObject stored, and may be null if it was never
        // set.
        if (mStage == Stage.FINGERPRINT_AUTH && mFingerprintUiHelper != null) {
            mFingerprintUiHelper.startListening(mCryptoObject);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, so listening stops whenever the dialog leaves the foreground.
        if (mFingerprintUiHelper != null) {
            mFingerprintUiHelper.stopListening();
        }
    }
}
