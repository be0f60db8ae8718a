/*
 * Subclasses supply the JSON through responseMessage and trigger it by sending message 1. The
 * reply is then built and handed to the activity on the main thread. m_context is set by
 * setContext for subclasses to read; this class never reads it.
 */
package com.dalleria.oms.asm.api.proc_dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.priretec.fido.sw.asm.api.ASMProcessorActivity;
import com.dalleria.oms.asm.store.AsmDbHelper;

/**
 * Base of the ASM's one-step requests (GetInfo, GetRegistrations, OpenSettings): a Handler on the
 * main looper that, on message 1, answers the FIDO client with the response JSON in "message".
 */
abstract class ASMSingleStepHandler extends Handler {
    protected ASMProcessorActivity mActivity;
    protected final String mRequest;
    protected final AsmDbHelper mASMDbHelper;
    protected Context m_context;

    ASMSingleStepHandler(ASMProcessorActivity activity, String request, AsmDbHelper asmDbHelper) {
        // Binding to the main looper means handleMessage runs on the UI thread, whichever thread
        // sends the message.
        super(Looper.getMainLooper());
        this.mActivity = activity;
        this.mRequest = request;
        this.mASMDbHelper = asmDbHelper;
    }

    public void setContext(Context ctx) {
        this.m_context = ctx;
    }

    /** The response JSON for the request. */
    protected abstract String responseMessage();

    @Override
    public void handleMessage(Message msg) {
        // Any other what value is ignored, so nothing is answered and responseMessage is not
        // called.
        if (msg.what != 1) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("message", responseMessage());
        // The activity field is not final. When it has been cleared, the response is built but
        // dropped, and the client gets no answer from this handler.
        if (this.mActivity != null) {
            this.mActivity.responseToFidoClient(bundle, -1);
        }
    }
}
