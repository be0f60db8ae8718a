/*
 * Receives the outcome of one log-file upload and adds it to counters shared on the sender. Every
 * failure or response increments mRespCnt, and a confirmed upload also increments mSuccessCnt and
 * deletes the local file. The callback that brings mRespCnt up to mFileCnt posts its reply
 * message, with sendResult true only when mSuccessCnt also equals mFileCnt. All counter updates
 * hold the sender's lock, so callbacks for parallel uploads on OkHttp threads do not interleave.
 */
package com.dalleria.common.logger;

import android.os.Bundle;
import android.os.Message;

import com.dalleria.common.constant.OPAuthnrResultCode;
import com.dalleria.common.context.struct.CertInfo;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

class LogUploadCallback implements Callback {
  final LogUploadHandler handler;
  final Bundle resultBundle;
  final Message replyMessage;
  final String filePath;

  LogUploadCallback(LogUploadHandler handler, Bundle resultBundle, Message replyMessage, String filePath) {
    this.handler = handler;
    this.resultBundle = resultBundle;
    this.replyMessage = replyMessage;
    this.filePath = filePath;
  }

  @Override
  public void onFailure(@NotNull Call call, @NotNull IOException e) {
    OnePassLogger.e(OPLoggerSender.mTag, "OPLoggerSender", OPAuthnrResultCode.decode(""), CertInfo.decode("") + e.getMessage());

    // When the last answer is a failure, not every file can have succeeded, so this path sends
    // false without checking mSuccessCnt.
    synchronized (handler.sender) {
      handler.sender.mRespCnt++;
      OnePassLogger.i(OPLoggerSender.mTag, "OPLoggerSender", OPAuthnrResultCode.decode(""), CertInfo.decode("") + handler.sender.mRespCnt);
      if (handler.sender.mRespCnt == handler.sender.mFileCnt) {
        OnePassLogger.i(OPLoggerSender.mTag, "OPLoggerSender", OPAuthnrResultCode.decode(""), CertInfo.decode(""));
        resultBundle.putBoolean("sendResult", false);
        replyMessage.setData(resultBundle);
        handler.sender.mRespHandler.sendMessage(replyMessage);
      }
    }
    OnePassLogger.d(OPLoggerSender.mTag, "OPLoggerSender", OPAuthnrResultCode.decode(""), CertInfo.decode(""));
  }

  @Override
  public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException, StreamResetException, EOFException, InterruptedIOException, ProtocolException {
    String msg;
    try {
      // If the body cannot be read, the call is passed to onFailure, so this file is still counted
      // and the batch can still complete.
      msg = response.body().string();
    } catch (IOException e) {
      onFailure(call, e);
      return;
    }
    OnePassLogger.i(OPLoggerSender.mTag, "OPLoggerSender", OPAuthnrResultCode.decode(""), msg);

    synchronized (handler.sender) {
      handler.sender.mRespCnt++;
      OnePassLogger.i(OPLoggerSender.mTag, "OPLoggerSender", CertInfo.decode(""), OPAuthnrResultCode.decode("") + handler.sender.mRespCnt);
      try {
        // If the body is not JSON or has no resultCode, the error is logged and the file counts as
        // answered but not as a success, so it stays on disk.
        JSONObject json = new JSONObject(msg);
        String resultCode = json.getString("resultCode");
        if ("".equals(resultCode)) {
          OnePassLogger.i(OPLoggerSender.mTag, "OPLoggerSender", CertInfo.decode(""), OPAuthnrResultCode.decode(""));
          handler.sender.mSuccessCnt++;
          OnePassLogger.i(OPLoggerSender.mTag, "OPLoggerSender", CertInfo.decode(""), OPAuthnrResultCode.decode("") + handler.sender.mSuccessCnt);

          // The local file is deleted only after the server's resultCode equals the literal
          // checked above, so files that failed remain on disk.
          File dataFile = new File(filePath);
          dataFile.delete();
          OnePassLogger.i(OPLoggerSender.mTag, "OPLoggerSender", CertInfo.decode(""), filePath + OPAuthnrResultCode.decode(""));
        }
      } catch (JSONException e) {
        OnePassLogger.e(OPLoggerSender.mTag, "OPLoggerSender", CertInfo.decode(""), OPAuthnrResultCode.decode("") + e.getMessage());
      }

      // For example, with three files of which one fails, the third answer brings mRespCnt to 3
      // while mSuccessCnt is 2, so false is sent and the manager's send-result flag is left
      // unchanged.
      if (handler.sender.mRespCnt == handler.sender.mFileCnt) {
        OnePassLogger.i(OPLoggerSender.mTag, "OPLoggerSender", CertInfo.decode(""), OPAuthnrResultCode.decode(""));
        if (handler.sender.mSuccessCnt == handler.sender.mFileCnt) {
          OnePassLogger.i(OPLoggerSender.mTag, "OPLoggerSender", CertInfo.decode(""), OPAuthnrResultCode.decode(""));
          resultBundle.putBoolean("sendResult", true);
          OPLoggerSender.mOpLoggerManager.setLogSendResult(true);
        } else {
          OnePassLogger.i(OPLoggerSender.mTag, "OPLoggerSender", CertInfo.decode(""), OPAuthnrResultCode.decode(""));
          resultBundle.putBoolean("sendResult", false);
        }
        replyMessage.setData(resultBundle);
        handler.sender.mRespHandler.sendMessage(replyMessage);
      }
    }
    OnePassLogger.d(OPLoggerSender.mTag, "OPLoggerSender", CertInfo.decode(""), OPAuthnrResultCode.decode(""));
  }
}
