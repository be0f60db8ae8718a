// Stand-in for the Samsung Pass device service behind SPassManagerActivitry (the Samsung Pass SDK,
// which no registry serves). It reports a device without Samsung Pass: nothing enrolled, nothing
// to evaluate, no certificate, and a started screen answers at once with the Samsung failure (-2).
package com.dalleria.oms.asm.api.dialog.samsungpass;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.priretec.fido.sw.asm.api.ASMProcessorActivity;

public class SPassManagerActivitry extends Activity {
    /** The Samsung Pass certificate: none on this device. */
    public static String CERTIFICATE = null;

    public boolean isPassEnrollmentFingerPrint(Context context) {
        return false;
    }

    public boolean isPassEnrollmentIrisPrint(Context context) {
        return false;
    }

    public boolean isPassEvaluate(Context context) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResultReceiver receiver = getIntent().getParcelableExtra("receiver");
        if (receiver != null) {
            Bundle result = new Bundle();
            result.putInt("resultCode", -2);
            Bundle data = new Bundle();
            data.putBundle("data", result);
            receiver.send(ASMProcessorActivity.DIALOG_RESULT, data);
        }
        finish();
    }
}
