/*
 * Handles the negative button of a log-send dialog by marking the manager's send result as failed
 * and posting a message that carries sendResult false to the given handler, so the code listening
 * on that handler learns that no logs were sent.
 */
package com.dalleria.common.logger;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dalleria.common.StringResolver;

class CancelSendListener implements DialogInterface.OnClickListener {
  final OPLoggerManager logManager;
  final Handler handler;

  CancelSendListener(OPLoggerManager logManager, Handler handler) {
    this.logManager = logManager;
    this.handler = handler;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // 로그 전송 취소
    OnePassLogger.i(
        "OPLoggerManager",
        StringResolver.decode(""),
        StringResolver.decode(""));
    Bundle data = new Bundle();
    Message msg = handler.obtainMessage();
    // The flag is stored before the message is posted, so code that reacts to the message already
    // finds the failed result on the manager.
    logManager.setLogSendResult(false);
    data.putBoolean("sendResult", false);
    msg.setData(data);
    handler.sendMessage(msg);
  }
}
