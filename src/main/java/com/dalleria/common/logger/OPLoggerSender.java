/*
 * Collects the zipped log files listed in the log manager's zip directory and sends them in one of
 * two ways: an email app chooser with the files attached, or one delayed message per file queued
 * on an upload handler. A single shared instance holds the mail text, service identifiers and
 * per-batch counters. getInstance must run first, because it sets the static tag and manager that
 * every other method uses. The mail title and content are built from other fields when their
 * setters run, so the user, device, site and service setters should be called before them.
 */
package com.dalleria.common.logger;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.core.content.FileProvider;

import com.dalleria.common.OPHandler;
import com.dalleria.common.context.struct.CertInfo;

import java.io.File;
import java.util.ArrayList;

public class OPLoggerSender {

    private static final String CLASS_NAME = "";
    /**
     * Created lazily and never recreated, so values set by one caller remain visible to later
     * callers.
     */
    private static OPLoggerSender mOpLoggerSender;

    /**
     * Overwritten on every getInstance call, so log lines from this class use the most recent
     * caller's tag.
     */
    static String mTag;

    private String mMailTitle;
    private String mMailContent;
    private String mEmailAddress;

    Handler mRespHandler;
    static OPLoggerManager mOpLoggerManager;

    String mSvcUrl;
    String mSvcId;
    String mPackageName;
    String mDeviceMac;
    String mUserId;
    String mSiteId;

    /**
     * sendToServer sets mFileCnt to the batch size and resets the success and response counts to
     * zero at the start of each batch.
     */
    int mSuccessCnt;
    int mFileCnt;
    int mRespCnt;

    public static OPLoggerSender getInstance(String tag) {
        String nameOfCurrMethod = CertInfo.m("");
        OnePassLogger.d(tag, CLASS_NAME, nameOfCurrMethod, CertInfo.m(""));

        if (mOpLoggerSender == null) {
            mOpLoggerSender = new OPLoggerSender();
        }

        // Fetched only once with the first caller's tag and kept after that.
        if (mOpLoggerManager == null) {
            mOpLoggerManager = OPLoggerManager.getInstance(tag);
        }

        // Runs on every call, unlike the two lazy creations above.
        mTag = tag;

        OnePassLogger.d(tag, CLASS_NAME, nameOfCurrMethod, CertInfo.m(""));

        return mOpLoggerSender;
    }

    public void setDeviceMac(String deviceUniqNumber) {
        mDeviceMac = deviceUniqNumber;
    }

    public void setEmailAddress(String emailAddress) {
        mEmailAddress = emailAddress;
    }

    public void setMailContent(String productName) {
        // Concatenation happens now, so a site or service id not yet set appears as the text
        // "null" in the stored content.
        mMailContent = CertInfo.m("") + productName + CertInfo.m("") + mSiteId + CertInfo.m("") + mSvcId;
    }

    public void setMailTitle(String corporationName) {
        // Same timing rule as setMailContent: the user id and device value must already be set, or
        // "null" is embedded.
        mMailTitle = corporationName + CertInfo.m("") + mUserId + CertInfo.m("") + mDeviceMac;
    }

    public void setRespHandler(Handler respHandler) {
        mRespHandler = respHandler;
    }

    public void setSiteId(String siteId) {
        mSiteId = siteId;
    }

    public void setSvcId(String svcId) {
        mSvcId = svcId;
    }

    /**
     * The parameter shadows the field, so this is needed to store it.
     */
    public void setSvcInfo(String baseLogUrl, String mPackageName) {
        mSvcUrl = baseLogUrl;
        this.mPackageName = mPackageName;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getMailTitle() {
        return mMailTitle;
    }

    public String getMailContent() {
        return mMailContent;
    }

    public boolean sendToEmail(Context context) {
        final String nameOfCurrMethod = CertInfo.m("");
        OnePassLogger.d(mTag, CLASS_NAME, nameOfCurrMethod, CertInfo.m(""));

        try {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            // Names are joined to the directory path by plain concatenation, so that path must end
            // with a separator.
            String[] filesToSend = mOpLoggerManager.getFileList(mOpLoggerManager.getZipDirPath());
            OnePassLogger.i(mTag, CLASS_NAME, nameOfCurrMethod,
                    CertInfo.m("") + (filesToSend == null ? 0 : filesToSend.length));

            // A null list returns false without starting any activity. An empty array instead
            // reaches filesToSend[0], throws, and ends in the catch, which also returns false.
            if (filesToSend == null) {
                OnePassLogger.i(mTag, CLASS_NAME, nameOfCurrMethod, CertInfo.m("") + mOpLoggerManager.getZipDirPath());
            } else {
                Intent emailIntent;
                Uri uri;

                // With one file a single URI extra is attached; with, say, three files, three URIs
                // are collected into a list extra.
                if (filesToSend.length < 2) {
                    emailIntent = new Intent(CertInfo.m(""));
                    File fileLocation = new File(mOpLoggerManager.getZipDirPath() + filesToSend[0]);
                    // From this API level the URI comes from FileProvider.a, using an authority
                    // built from the app package name; older builds use a plain file URI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        uri = FileProvider.a(context, context.getApplicationContext().getPackageName() + CertInfo.m(""), fileLocation);
                    } else {
                        uri = Uri.fromFile(fileLocation);
                    }
                    OnePassLogger.i(mTag, CLASS_NAME, nameOfCurrMethod, CertInfo.m("") + uri.toString());
                    emailIntent.putExtra(CertInfo.m(""), uri);
                } else {
                    emailIntent = new Intent(CertInfo.m(""));
                    for (int i = 0; i < filesToSend.length; i++) {
                        File fileLocation = new File(mOpLoggerManager.getZipDirPath() + filesToSend[i]);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            uri = FileProvider.a(context, context.getApplicationContext().getPackageName() + CertInfo.m(""), fileLocation);
                        } else {
                            uri = Uri.fromFile(fileLocation);
                        }

                        OnePassLogger.i(mTag, CLASS_NAME, nameOfCurrMethod, CertInfo.m("") + uri.toString());
                        uris.add(uri);
                    }
                    emailIntent.putParcelableArrayListExtra(CertInfo.m(""), uris);
                }  // if_end:filesToSend.length < 2

                emailIntent.setType(CertInfo.m(""));
                emailIntent.setPackage(CertInfo.m(""));
                emailIntent.putExtra(CertInfo.m(""), getMailTitle());
                emailIntent.putExtra(CertInfo.m(""), getMailContent());
                emailIntent.putExtra(CertInfo.m(""), new String[]{mEmailAddress});
                // These flags let the chosen app open the attached URIs.
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Returning true means only that the chooser was started, not that any mail was
                // sent.
                context.startActivity(Intent.createChooser(emailIntent, CertInfo.m("")));
                OnePassLogger.d(mTag, CLASS_NAME, nameOfCurrMethod, CertInfo.m(""));
                return true;
            }  // if_end:filesToSend == null
        } catch (Exception e) {
            // Any failure while building or starting the intent is logged and turns into a false
            // result.
            OnePassLogger.e(mTag, CLASS_NAME, nameOfCurrMethod, CertInfo.m("") + e.getMessage());
        }

        OnePassLogger.d(mTag, CLASS_NAME, nameOfCurrMethod, CertInfo.m(""));
        return false;
    }

    public boolean sendToServer(Handler respHandler) {
        final String nameOfCurrMethod = CertInfo.m("");
        OnePassLogger.d(mTag, CLASS_NAME, nameOfCurrMethod, CertInfo.m(""));

        final String[] filesToSend = mOpLoggerManager.getFileList(mOpLoggerManager.getZipDirPath());

        // Returns before touching the counters or the handler, so a previous batch's state stays
        // as it was.
        if (filesToSend == null || filesToSend.length <= 0) {
            OnePassLogger.i(mTag, CLASS_NAME, nameOfCurrMethod, CertInfo.m(""));
            OnePassLogger.d(mTag, CLASS_NAME, nameOfCurrMethod, CertInfo.m(""));
            return false;
        }

        mFileCnt = filesToSend.length;
        OnePassLogger.i(mTag, CLASS_NAME, nameOfCurrMethod, CertInfo.m("") + mFileCnt);

        mSuccessCnt = 0;
        mRespCnt = 0;

        // Replaces any handler given earlier through setRespHandler.
        mRespHandler = respHandler;
        Message msgSendLog;
        Bundle bundle;
        for (int i = 0; i < filesToSend.length; i++) {
            OnePassLogger.i(mTag, CLASS_NAME, nameOfCurrMethod, CertInfo.m("") + i + CertInfo.m("") + filesToSend[i]);
            bundle = new Bundle();
            bundle.putString(CertInfo.m(""), filesToSend[i]);
            // The bundle carries both the bare file name and its full path.
            bundle.putString(CertInfo.m(""), mOpLoggerManager.getZipDirPath() + filesToSend[i]);
            // mark the last file of the batch
            if (i == filesToSend.length - 1) {
                bundle.putBoolean(CertInfo.m(""), true);
            }

            msgSendLog = sendLogHandler.obtainMessage();
            msgSendLog.setData(bundle);
            // Each delay counts from the moment the message is queued, so all files fall due at
            // about the same time. For example, three files queued together all fall due about
            // 1000 ms later, not one second apart.
            sendLogHandler.sendMessageDelayed(msgSendLog, 1000L);
        }  // for_end

        OnePassLogger.d(mTag, CLASS_NAME, nameOfCurrMethod, CertInfo.m(""));
        // True means the messages were queued, not that any upload finished.
        return true;
    }  // sendToServer()

    /**
     * Built per instance with a reference to this sender, and ready before any send method runs.
     */
    OPHandler sendLogHandler = new LogUploadHandler(this);

}  // OPLoggerSender
