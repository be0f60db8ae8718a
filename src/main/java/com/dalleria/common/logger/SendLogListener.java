/*
 * Handles the positive button of a log-send dialog by starting the manager's log upload. It passes
 * along the handler that will later receive a message whose sendResult tells whether the upload
 * succeeded.
 */
package com.dalleria.common.logger;

import android.content.DialogInterface;
import android.os.Handler;

import com.dalleria.common.context.struct.CertInfo;
import com.dalleria.common.StringResolver;

class SendLogListener implements DialogInterface.OnClickListener {
  final OPLoggerManager logManager;
  final Handler handler;

  SendLogListener(OPLoggerManager logManager, Handler handler) {
    this.logManager = logManager;
    this.handler = handler;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // 로그 전송
    OnePassLogger.i(
        "",
        StringResolver.decode(""),
        CertInfo.decode(""));
    logManager.sendLog(handler);
  }
}
