/*
 * Uploads one log file for each message it handles. It reads the file name and path from the
 * message data, builds a multipart form from the sender's site, service, user, device and package
 * fields plus the file, and posts the form asynchronously with OkHttp. LogUploadCallback then
 * reports to the sender's mRespHandler once all files have answered. Failures that happen before
 * the request is queued are reported to mRespHandler at once, with sendResult false.
 */
package com.dalleria.common.logger;

import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import com.dalleria.common.OPHandler;
import com.dalleria.common.context.struct.CertInfo;

import java.io.File;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;

class LogUploadHandler extends OPHandler {
  final OPLoggerSender sender;

  LogUploadHandler(OPLoggerSender sender) {
    this.sender = sender;
  }

  @Override
  public void handleMessage(Message msg) {
    super.handleMessage(msg);

    String logFileName = msg.getData().getString(RSLogger.decode(""));
    String logFilePath = msg.getData().getString(CertInfo.decode(""));
    OnePassLogger.i(OPLoggerSender.mTag, "OPLoggerSender", RSLogger.decode(""), CertInfo.decode("") + logFileName);
    OnePassLogger.i(OPLoggerSender.mTag, "OPLoggerSender", RSLogger.decode(""), CertInfo.decode("") + logFilePath);

    Bundle data = new Bundle();
    // The Bundle and Message are created here and handed to the callback, which fills and sends
    // them only if this file turns out to be the last one to answer.
    Message resultMsg = sender.mRespHandler.obtainMessage();

    // On KitKat and older, no upload is attempted and a failure result is posted immediately.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
      OnePassLogger.e(OPLoggerSender.mTag, "OPLoggerSender", RSLogger.decode(""), CertInfo.decode(""));
      data.putBoolean("sendResult", false);
      resultMsg.setData(data);
      sender.mRespHandler.sendMessage(resultMsg);
      return;
    }

    try {
      MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                                                .addFormDataPart("siteId", sender.mSiteId)
                                                .addFormDataPart("", sender.mSvcId)
                                                .addFormDataPart("userId", sender.mUserId)
                                                .addFormDataPart("deviceMac", sender.mDeviceMac)
                                                .addFormDataPart("packageName", sender.mPackageName)
                                                .addFormDataPart("logFile", logFileName, RequestBody.create(new File(logFilePath), MediaType.parse(RSLogger.decode(""))))
                                                .build();

      // The endpoint is the sender's service URL with a fixed path appended.
      Request request = new Request.Builder().url(sender.mSvcUrl + CertInfo.decode("")).post(requestBody).build();

      OkHttpClient.Builder builder = new OkHttpClient.Builder();
      // OkHttp requires HTTP/1.1 in the protocol list, so it is listed next to HTTP/2.
      builder.protocols(Arrays.asList(Protocol.HTTP_1_1, Protocol.HTTP_2));
      OkHttpClient client = builder.build();
      // A new client is built for each file. enqueue returns immediately, and the callback runs
      // later on an OkHttp thread.
      client.newCall(request).enqueue(new LogUploadCallback(this, data, resultMsg, logFilePath));

    } catch (Exception e) {
      // Any exception thrown while building or queuing the request ends up here and is reported
      // directly as a failed send.
      OnePassLogger.e(OPLoggerSender.mTag, "OPLoggerSender", RSLogger.decode(""), CertInfo.decode("") + e.getMessage());
      data.putBoolean("sendResult", false);
      resultMsg.setData(data);
      sender.mRespHandler.sendMessage(resultMsg);
    }
  }
}
