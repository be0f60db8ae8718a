package com.dalleria.common.logger;

import http.HttpClient;
import http.HttpProtocol;
import http.HttpRequest;
import http.UploadBody;

import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import com.dalleria.common.OPHandler;
import com.dalleria.common.context.struct.CertInfo;

import java.io.File;
import java.util.Arrays;

import okhttp3.MediaType;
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
    Message resultMsg = sender.mRespHandler.obtainMessage();

    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
      OnePassLogger.e(OPLoggerSender.mTag, "OPLoggerSender", RSLogger.decode(""), CertInfo.decode(""));
      data.putBoolean("sendResult", false);
      resultMsg.setData(data);
      sender.mRespHandler.sendMessage(resultMsg);
      return;
    }

    try {
      UploadBody RequestBuilder = new UploadBody.Builder().setType(UploadBody.FORM)
                                                .addFormField("siteId", sender.mSiteId)
                                                .addFormField("", sender.mSvcId)
                                                .addFormField("userId", sender.mUserId)
                                                .addFormField("deviceMac", sender.mDeviceMac)
                                                .addFormField("packageName", sender.mPackageName)
                                                .addFilePart("logFile", logFileName, RequestBody.create(new File(logFilePath), MediaType.parse(RSLogger.decode(""))))
                                                .build();

      HttpRequest request = new HttpRequest.Builder().url(sender.mSvcUrl + CertInfo.decode("")).post(RequestBuilder).build();

      HttpClient.Builder builder = new HttpClient.Builder();
      builder.protocols(Arrays.asList(HttpProtocol.HTTP_1_1, HttpProtocol.HTTP_2));
      HttpClient client = builder.build();
      client.newCall(request).enqueue(new LogUploadCallback(this, data, resultMsg, logFilePath));

    } catch (Exception e) {
      OnePassLogger.e(OPLoggerSender.mTag, "OPLoggerSender", RSLogger.decode(""), CertInfo.decode("") + e.getMessage());
      data.putBoolean("sendResult", false);
      resultMsg.setData(data);
      sender.mRespHandler.sendMessage(resultMsg);
    }
  }
}
