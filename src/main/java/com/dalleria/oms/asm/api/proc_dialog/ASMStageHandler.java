/*
 * Gives the staged handlers a shared lifecycle. startStage runs stage 1 at once on the caller's
 * thread, and finish ends the request by queueing the stage number given to the constructor. The
 * status set by finish goes into the inherited mASMResponseCode before that stage is queued.
 * release clears the activity and context references kept for the request.
 */
package com.dalleria.oms.asm.api.proc_dialog;

import android.content.Context;
import android.os.Message;

import com.priretec.fido.sw.asm.api.ASMProcessorActivity;
import com.dalleria.common.context.data.AdditionalInfoContext;
import com.dalleria.oms.asm.api.ASMProc;
import com.dalleria.oms.asm.store.AsmDbHelper;
import com.dalleria.oms.auth.storage2.AuthDatabase;

/**
 * Base of the ASM's Authenticate and Deregister handlers: the context and additional information
 * the ASM hands them, the start at stage 1, and the end of the request at the response stage.
 */
abstract class ASMStageHandler extends ASMProc {
    private final int mResponseStage;
    protected Context m_context;
    protected AdditionalInfoContext m_AdditionalInfoContext;

    ASMStageHandler(ASMProcessorActivity activity, String request, AsmDbHelper asmDbHelper, AuthDatabase authDatabase, int responseStage) {
        super(activity, request, asmDbHelper, authDatabase);
        this.mResponseStage = responseStage;
    }

    public int getCurrentStage() {
        return this.mCurrentStage;
    }

    public void setContext(Context ctx) {
        this.m_context = ctx;
    }

    public void setAdditionalInfo(AdditionalInfoContext context) {
        this.m_AdditionalInfoContext = context;
    }

    /**
     * handleMessage is called directly instead of through the queue, so stage 1 has finished
     * running before startStage returns.
     */
    public void startStage() {
        Message msg = new Message();
        msg.what = 1;
        handleMessage(msg);
    }

    /** Ends the request with the given ASM status: the response stage answers the FIDO client. */
    protected void finish(short status) {
        // The code is stored before the message is queued, so it is already in place when the
        // response stage runs.
        this.mASMResponseCode = status;
        // sendEmptyMessage only queues the message, so the response stage runs later from the
        // handler's queue, after the current stage returns.
        sendEmptyMessage(this.mResponseStage);
    }

    public void release() {
        this.mActivity = null;
        this.m_context = null;
    }
}
