/*
 * Manages device logging for the app through one shared instance. The instance is configured
 * either from local setters or from a server JSON reply, and starts file logging under the app's
 * files directory. Later it packs each log file into a password-protected AES zip and hands it to
 * OPLoggerSender for e-mail or server delivery. One of the init methods must run before sending,
 * because it sets the root and zip paths and creates the sender that sendLog and setDeviceId use.
 * The send outcome is kept in default SharedPreferences under "isSendSuccess" and "isDisagree", so
 * a later call can clear zips that were already delivered.
 */
package com.dalleria.common.logger;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.dalleria.common.context.struct.CertInfo;

import java.io.File;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static fields are shared by every caller. mTag is static even though getInstance writes it
 * through the instance, so the tag passed to the latest getInstance call applies to all users.
 */
public class OPLoggerManager {
    private static final String CLASS_NAME = "OPLoggerManager";
    private static OPLoggerManager mOpLoggerManager = null;
    /**
     * Becomes true only after file logging has started in an init method. Both init methods reset
     * it to false first.
     */
    private static boolean mIsCollectLog = false;
    private static String mTag;
    /**
     * Global write flag returned by GetIsWritableLog(). GetIsWritableLog(String) can overwrite it
     * from mLogMap.
     */
    private static boolean isDebug = false;
    /**
     * Per-tag write flags filled by SetIsWritableLog(boolean, String) and read back by
     * GetIsWritableLog(String).
     */
    private static Map<String, Boolean> mLogMap = new HashMap<String,Boolean>();
    /**
     * Appended to Context.getFilesDir() by setRootDir. The zip directory "ZIPFILE/" sits below it,
     * so the zip directory also appears as an entry in the root listing.
     */
    private final String mLogFileDir = "/LOGFILE/";
    private final String mZipFileDir = "ZIPFILE/";
    private final String mZipFileExt = ".zip";
    private String mRootDirPath;
    private String mZipDirPath;
    private File mRootDir = null;
    private Context mContext = null;
    /**
     * Result of isLogFileExist at the last init. It is true whenever the log directory can be
     * listed, even if it is empty.
     */
    private boolean isFileExist = false;

    private OPLoggerSender mOpLoggerSender;
    private String mAgreeMsg;
    private String mSuccessMsg;
    private String mFailMsg;
    private String mLogFileName = "OnePassLog.txt";
    /**
     * Password used for zip encryption in zipLogFile. initLoggerWithServer may replace it with a
     * value decrypted from "logFilePwd".
     */
    private String mLogFilePassword = "OnePassLogger0!@";
    private String mModuleName = "OnePass";
    private String mDeviceLogCollect = "";
    private boolean mIsSendLog = false;
    private boolean mIsGetAgreement = false;
    /**
     * Passed to LogConfigurator.startFileLogging. initLoggerWithServer overwrites it from
     * "maxSize".
     */
    private int mMaxSize = 3;
    /**
     * Decides mIsSendLog, mIsGetAgreement and isConfirmDialog in both init methods. "0" turns
     * sending off, "1" sends with a confirm dialog, and "2" sends and requires agreement.
     */
    private String mSendConstraint = "";
    private String mSendMode = "";
    private String mSendInfo = "";
    private String logLevel = "";
    private boolean isConfirmDialog = false;


    public static boolean GetIsCollectLog() {
        return mIsCollectLog;
    }

    public static boolean GetIsWritableLog() {
        return isDebug;
    }


    /**
     * The parameter order differs from Resources.getIdentifier, which takes (name, defType,
     * defPackage); the call reorders them accordingly. getIdentifier returns 0 when nothing
     * matches, and getString(0) then throws Resources.NotFoundException in the callers.
     */
    private static int GetResourceId(String type, String name, Context context) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static void SetIsWritableLog(boolean isWritable) {
        OPLoggerManager.isDebug = isWritable;
    }

    /**
     * Creates the instance on first use and reuses it afterwards. Each call replaces the stored
     * context and the shared tag. Calls that read resources, preferences or the files directory
     * need this overload to have run since the last release().
     */
    public static OPLoggerManager getInstance(Context context, String tag) {
        OnePassLogger.d(tag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
        OnePassLogger.d(tag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
        if (mOpLoggerManager == null) {
            mOpLoggerManager = new OPLoggerManager();
        }
        mOpLoggerManager.mContext = context;
        mOpLoggerManager.mTag = tag;
        OnePassLogger.d(tag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
        return mOpLoggerManager;
    }
    /**
     * Keeps whatever context was stored before. Context-dependent calls therefore work only if
     * getInstance(Context, String) ran earlier.
     */
    public static OPLoggerManager getInstance(String tag) {
        OnePassLogger.d(tag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
        OnePassLogger.d(tag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
        if (mOpLoggerManager == null) {
            mOpLoggerManager = new OPLoggerManager();
        }
        mOpLoggerManager.mTag = tag;
        OnePassLogger.d(tag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
        return mOpLoggerManager;
    }


    /**
     * Formats the current wall-clock time with the pattern from CertInfo.m. zipLogFile uses the
     * result as the archive name, so the name depends only on this time string.
     */
    private String getTime() {
        OnePassLogger.d(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
        long now = System.currentTimeMillis();
        Date date = new Date(now);
        SimpleDateFormat simpletime = new SimpleDateFormat(CertInfo.m(""));
        String time = simpletime.format(date);
        OnePassLogger.i(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m("") + time);
        OnePassLogger.d(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
        return time;
    }

    /**
     * Zips each entry of the log directory, except the one name it compares against, into its own
     * AES-256 encrypted deflate archive. Each archive is named by getTime(), moved into the zip
     * directory, and its source file is then deleted. The first failed move or any exception
     * returns false and leaves the remaining entries untouched. A null listing also returns false,
     * while an empty directory returns true without producing anything.
     */
    private boolean zipLogFile() {
        OnePassLogger.d(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
        String[] tmpFileList = getFileList(mRootDirPath);
        if (tmpFileList != null) {
            for (int i = 0; i < tmpFileList.length; i++) {
                try {
                    if (!tmpFileList[i].equals(CertInfo.m(""))) {
                        File tmpFile = new File(mRootDirPath + tmpFileList[i]);
                        String zipTime = getTime();
                        zipTime += mZipFileExt;
                        // The archive is built in the root directory and moved to the zip
                        // directory only once it is complete.
                        File destFile = new File(mRootDirPath + zipTime);
                        ZipFile zip = new ZipFile(destFile);
                        ZipParameters parameters = new ZipParameters();
                        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
                        parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
                        parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
                        parameters.setEncryptFiles(true);
                        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
                        parameters.setPassword(getLogFilePassword());
                        zip.addFile(tmpFile, parameters);
                        File zipDirFile = new File(mZipDirPath);
                        // mkdir creates only the last level. That is enough here, because the root
                        // directory was just listed and so exists.
                        if (!zipDirFile.exists()) {
                            zipDirFile.mkdir();
                        }
                        if (!destFile.renameTo(new File(mZipDirPath + zipTime))) {
                            OnePassLogger.w(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
                            OnePassLogger.d(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
                            return false;
                        }
                        // The source is deleted only after its archive has been moved, so a failed
                        // move keeps the original log.
                        tmpFile.delete();
                    }
                } catch (Exception e) {
                    OnePassLogger.e(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m("") + e.getMessage());
                    OnePassLogger.d(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
                    return false;
                }
            }
            OnePassLogger.d(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
            return true;
        } else {
            OnePassLogger.w(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
            OnePassLogger.d(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
            return false;
        }
    }



    /**
     * Decodes cipherText as URL-safe Base64 and runs it through a Cipher in decrypt mode keyed by
     * the given public key; the transformation comes from CertInfo.m. Returns null on any failure,
     * including a null key.
     */
    public byte[] decryptByPublicKey(PublicKey publicKey, String cipherText) {
        try {
            final Cipher cipher = Cipher.getInstance(CertInfo.m(""));
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            byte[] enBytes = Base64.decode(cipherText, Base64.URL_SAFE);
            return cipher.doFinal(enBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * A stored non-empty message takes priority. A null or "" value falls back to the string
     * resource.
     */
    public String getAgreeMsg() {
        if (mAgreeMsg != null && !mAgreeMsg.equals("")) {
            return mAgreeMsg;
        } else {
            return mContext.getResources().getString(GetResourceId(CertInfo.m(""), CertInfo.m(""), mContext));
        }
    }

    public String getBtnOkString() {
        return mContext.getResources().getString(GetResourceId(CertInfo.m(""), CertInfo.m(""), mContext));
    }

    public String getDeviceLogCollect() {
        return mDeviceLogCollect;
    }

    public String getFailMsg() {
        if (mFailMsg != null && !mFailMsg.equals("")) {
            return mFailMsg;
        } else {
            return mContext.getResources().getString(GetResourceId(CertInfo.m(""), CertInfo.m(""), mContext));
        }
    }

    /**
     * Returns the entry names in path. It returns null when path is not a directory or listing
     * throws; an existing empty directory gives an empty array, not null.
     */
    public String[] getFileList(String path) {
        OnePassLogger.d(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
        try {
            String[] tmpFileList = null;
            File rootFile = new File(path);
            if (rootFile.isDirectory() == true) {
                tmpFileList = rootFile.list();
                if (tmpFileList != null) {
                    OnePassLogger.i(mTag, CLASS_NAME, CertInfo.m("") + tmpFileList.length);
                }
            } else {
                OnePassLogger.e(mTag, CLASS_NAME, CertInfo.m(""), path + CertInfo.m(""));
                OnePassLogger.d(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
                return tmpFileList;
            }
            OnePassLogger.d(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
            return tmpFileList;
        } catch (Exception e) {
            OnePassLogger.e(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m("") + e.getMessage());
            OnePassLogger.d(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
            return null;
        }
    }

    public boolean getIsConfirmDialog() {
        return isConfirmDialog;
    }

    public boolean getIsFileExist() {
        return isFileExist;
    }

    public boolean getIsGetAgreement() {
        return mIsGetAgreement;
    }

    public boolean getIsSendLog() {
        return mIsSendLog;
    }

    public String getLogFileName() {
        return mLogFileName;
    }

    public String getLogFilePassword() {
        return mLogFilePassword;
    }

    public int getMaxSize() {
        return mMaxSize;
    }

    public String getModuleName() {
        return mModuleName;
    }

    /**
     * Unlike the message getters, this has no override and always reads the label from resources.
     */
    public String getNegativeString() {
        return mContext.getResources().getString(GetResourceId(CertInfo.m(""), CertInfo.m(""), mContext));
    }

    public String getPositiveString() {
        return mContext.getResources().getString(GetResourceId(CertInfo.m(""), CertInfo.m(""), mContext));
    }


    /**
     * Decodes str as URL-safe Base64 and parses it as an X.509 SubjectPublicKeyInfo RSA key.
     * Returns null on failure, and decryptByPublicKey then passes that null on to Cipher.init.
     */
    public PublicKey getPublicKeyFromBase64Encoded(String str) {
        PublicKey publicKey = null;
        try {
            publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(str, Base64.URL_SAFE)));
            return publicKey;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getRootDirPath() {
        return mRootDirPath;
    }

    public String getSendConstraint() {
        return mSendConstraint;
    }

    public String getSendInfo() {
        return mSendInfo;
    }

    public String getSendMode() {
        return mSendMode;
    }

    public String getSuccessMsg() {
        if (mSuccessMsg != null && !mSuccessMsg.equals("")) {
            return mSuccessMsg;
        } else {
            return mContext.getResources().getString(GetResourceId(CertInfo.m(""), CertInfo.m(""), mContext));
        }
    }

    public String getZipDirPath() {
        return mZipDirPath;
    }


    /**
     * Configures logging from values stored through the setters, in a fixed order: paths, file
     * logging, sender, then send flags. Both flags are cleared first, so a skipped or failed run
     * leaves collection and sending off.
     */
    public void initLogger(String userId, String siteId, String svcId) {

        OnePassLogger.d(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
        mIsCollectLog = false;
        mIsSendLog = false;

        try {
            if ("".equals(getDeviceLogCollect())) {
                // Must run before isLogFileExist, which lists mRootDirPath.
                setRootDir();
                isFileExist = isLogFileExist();

                OnePassLogger.i(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m("") + mMaxSize);
                LogConfigurator.getInstance(mTag).startFileLogging(getMaxSize());
                mIsCollectLog = true;
                OnePassLogger.i(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m("") + mIsCollectLog);
                mSendMode = getSendMode();
                OnePassLogger.i(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m("") + mSendMode);
                // The sender is created here. setDeviceId and setSendSvcInfo depend on it, which
                // is why the setInit methods call them after initLogger.
                mOpLoggerSender = mOpLoggerSender.getInstance(mTag);
                mOpLoggerSender.setUserId(userId);
                mOpLoggerSender.setSiteId(siteId);
                mOpLoggerSender.setSvcId(svcId);
                if ("".equals(getSendMode())) {
                    mSendInfo = getSendInfo();
                    mOpLoggerSender.setEmailAddress(mSendInfo);
                    mOpLoggerSender.setMailTitle(getModuleName());
                    mOpLoggerSender.setMailContent(getModuleName());
                    OnePassLogger.i(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m("") + mSendInfo);
                }
                mSendConstraint = getSendConstraint();
                OnePassLogger.i(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m("") + mSendConstraint);
                // Any other value leaves mIsSendLog false from the reset above, while
                // mIsGetAgreement and isConfirmDialog keep their earlier values.
                switch (mSendConstraint) {
                    case "0":
                        mIsSendLog = false;
                        mIsGetAgreement = false;
                        isConfirmDialog = false;
                        break;
                    case "1":
                        mIsSendLog = true;
                        mIsGetAgreement = false;
                        isConfirmDialog = true;
                        break;
                    case "2":
                        mIsSendLog = true;
                        mIsGetAgreement = true;
                        isConfirmDialog = false;
                        break;
                }

            }
        } catch (Exception e) {
            // An exception stops the remaining steps, and anything already set, such as
            // mIsCollectLog, keeps its value.
            OnePassLogger.e(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m("") + e.getMessage());
        }

        OnePassLogger.i(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m("") + mIsCollectLog);
        OnePassLogger.i(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m("") + mIsSendLog);
        OnePassLogger.d(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
    }

    /**
     * Follows the same sequence as initLogger but reads every setting from resultObj.
     * "deviceLogConf" holds the collect flag, "maxSize" as a numeric string, an optional
     * "logFilePwd", "sendMode", "sendInfo" and "sendConstraint". "userId" and "siteId" are
     * top-level keys. A missing key throws JSONException, which is logged and stops the rest.
     */
    public void initLoggerWithServer(JSONObject resultObj) {
        OnePassLogger.d(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
        mIsCollectLog = false;
        mIsSendLog = false;
        if (resultObj == null) {
            OnePassLogger.e(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
            OnePassLogger.d(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
            return;
        }
        JSONObject tmpDeviceLogConf;

        try {
            tmpDeviceLogConf = resultObj.getJSONObject("deviceLogConf");
            OnePassLogger.i(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m("") + tmpDeviceLogConf);

            if ("".equals(tmpDeviceLogConf.getString("deviceLogCollect"))) {
                setRootDir();
                isFileExist = isLogFileExist();

                // parseInt throws NumberFormatException for a non-numeric value. The generic catch
                // below handles it, after the paths are set but before file logging starts.
                mMaxSize = Integer.parseInt(tmpDeviceLogConf.getString("maxSize"));
                OnePassLogger.i(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m("") + mMaxSize);
                LogConfigurator.getInstance(mTag).startFileLogging(mMaxSize);
                mIsCollectLog = true;
                OnePassLogger.i(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m("") + mIsCollectLog);


                // The password arrives RSA-encrypted and Base64-encoded, and replaces the zip
                // password only when present and non-empty. If decryption returns null, new String
                // throws and the outer catch ends setup with mIsCollectLog already true.
                if (tmpDeviceLogConf.has("logFilePwd") && tmpDeviceLogConf.getString("logFilePwd") != null && tmpDeviceLogConf.getString("logFilePwd").length() > 0) {
                    String encodedStr = tmpDeviceLogConf.getString("logFilePwd");
                    OnePassLogger.i(CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
                    PublicKey publicKey = this.getPublicKeyFromBase64Encoded("");
                    String pwd = new String(decryptByPublicKey(publicKey, encodedStr));
                    setLogFilePassWord(pwd);
                    OnePassLogger.i(CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
                }
                mSendMode = tmpDeviceLogConf.getString("sendMode");
                OnePassLogger.i(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m("") + mSendMode);
                mOpLoggerSender = mOpLoggerSender.getInstance(mTag);
                mOpLoggerSender.setUserId(resultObj.getString("userId"));
                mOpLoggerSender.setSiteId(resultObj.getString("siteId"));
                mOpLoggerSender.setSvcId(resultObj.getString(""));
                if ("".equals(mSendMode)) {
                    mSendInfo = tmpDeviceLogConf.getString("sendInfo");
                    mOpLoggerSender.setEmailAddress(mSendInfo);
                    mOpLoggerSender.setMailTitle(getModuleName());
                    mOpLoggerSender.setMailContent(getModuleName());
                    OnePassLogger.i(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m("") + mSendInfo);
                }
                mSendConstraint = tmpDeviceLogConf.getString("sendConstraint");
                OnePassLogger.i(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m("") + mSendConstraint);
                switch (mSendConstraint) {
                    case "0":
                        mIsSendLog = false;
                        mIsGetAgreement = false;
                        isConfirmDialog = false;
                        break;
                    case "1":
                        mIsSendLog = true;
                        mIsGetAgreement = false;
                        isConfirmDialog = true;
                        break;
                    case "2":
                        mIsSendLog = true;
                        mIsGetAgreement = true;
                        isConfirmDialog = false;
                        break;
                }
            }
        } catch (JSONException e) {
            OnePassLogger.e(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m("") + e.getMessage());
        } catch (Exception e) {
            OnePassLogger.e(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m("") + e.getMessage());
        }


        OnePassLogger.i(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m("") + mIsCollectLog);
        OnePassLogger.i(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m("") + mIsSendLog);
        OnePassLogger.d(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
    }

    /**
     * Deletes each entry of the zip directory, and does nothing when the path is not a directory.
     * File.delete does not remove a non-empty subdirectory.
     */
    public void initZipDir() {
        OnePassLogger.d(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
        try {
            File tmpZipDir = new File(mZipDirPath);
            if (tmpZipDir.isDirectory() == true) {
                String[] tmpFileNameList = tmpZipDir.list();
                if (tmpFileNameList == null) {
                    OnePassLogger.i(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m("") + mZipDirPath);
                } else {
                    for (int i = 0; i < tmpFileNameList.length; i++) {
                        File tmpFile = new File(tmpZipDir, tmpFileNameList[i]);
                        tmpFile.delete();
                    }
                }
            }
            OnePassLogger.d(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
        } catch (Exception e) {
            OnePassLogger.e(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m("") + e.getMessage());
            OnePassLogger.d(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
        }
    }

    /**
     * Returns true whenever the log directory can be listed, including when it holds no files.
     * Returns false when the directory is missing or listing fails.
     */
    public boolean isLogFileExist() {
        OnePassLogger.d(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
        final String[] tmpFileList = getFileList(mRootDirPath);
        if (tmpFileList == null) {
            OnePassLogger.i(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
            OnePassLogger.d(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
            return false;
        }
        OnePassLogger.i(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
        OnePassLogger.d(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
        return true;
    }

    /**
     * Reads and clears the flags left by the last send. "isSendSuccess" true means the zips were
     * delivered, so the zip directory is emptied. "isDisagree" true also makes the result true and
     * is reset. For example, isSendSuccess=false with isDisagree=true returns true, keeps the
     * zips, and leaves both flags false.
     */
    public boolean isLogSendSucceed() {
        OnePassLogger.d(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = prefs.edit();

        boolean isLogSend = false;
        if (prefs.getBoolean("isSendSuccess", false)) {
            OnePassLogger.i(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
            initZipDir();
            isLogSend = true;
        }
        if (prefs.getBoolean("isDisagree", false)) {
            OnePassLogger.i(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
            isLogSend = true;
            edit.putBoolean("isDisagree", false);
        }
        // Reset on every call, so a success is acted on only once.
        edit.putBoolean("isSendSuccess", false);
        edit.commit();

        OnePassLogger.i(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m("") + isLogSend);
        OnePassLogger.d(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
        return isLogSend;
    }


    /**
     * After this, methods that use mContext throw until getInstance(Context, String) supplies a
     * new context.
     */
    public void release() {
        mContext = null;
    }

    /**
     * Zips pending logs and sends them by the configured mode. It then stores the result with
     * setLogSendResult and posts it to handler as the boolean "sendResult" in the message data.
     */
    public void sendLog(Handler handler) {
        boolean bRet = false;
        Bundle sendResultBundle = new Bundle();
        Message sendCompletMsg = handler.obtainMessage();

        bRet = zipLogFile();
        // When zipping fails, a listable zip directory still counts as something to send, since
        // earlier archives may remain there. An empty but existing directory also passes this
        // check.
        if (bRet == false) {
            String[] tmpFileList = getFileList(mZipDirPath);
            if (tmpFileList == null) {
                OnePassLogger.w(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
                bRet = false;
            } else {
                bRet = true;
            }
        }
        if (bRet == true) {
            // pick the send mode case by hash code, then by value
            int sendModeCase = -1;
            // Case 0 sends through sendToEmail and case 1 through sendToServer. A mode matching
            // neither leaves -1, and the default branch reports failure.
            int hashCode = mSendMode.hashCode();
            if (hashCode == 50 && mSendMode.equals("")) {
                sendModeCase = 0;
            } else if (hashCode == 49 && mSendMode.equals("")) {
                sendModeCase = 1;
            }
            switch (sendModeCase) {
                case 0:
                    OnePassLogger.i(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
                    bRet = mOpLoggerSender.sendToEmail(mContext);
                    if (bRet == false) {
                        OnePassLogger.w(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
                        bRet = false;
                    }
                    break;
                case 1:
                    OnePassLogger.i(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
                    bRet = mOpLoggerSender.sendToServer(handler);
                    if (bRet == true) {
                        OnePassLogger.i(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m("") + true);
                        OnePassLogger.d(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
                    } else {
                        OnePassLogger.w(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
                        bRet = false;
                    }
                    break;
                default:
                    bRet = false;

            }
        }
        OnePassLogger.i(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m("") + bRet);
        // Stored before posting, so the next isLogSendSucceed or sendLogFileWhihServer call sees
        // it.
        setLogSendResult(bRet);
        sendResultBundle.putBoolean("sendResult", bRet);
        sendCompletMsg.setData(sendResultBundle);
        handler.sendMessage(sendCompletMsg);
    }

    /**
     * Depending on the send constraint, either shows a non-cancelable dialog or calls sendLog
     * directly. The dialog's buttons pass the handler to SendLogListener or CancelSendListener.
     * mContext must be able to host a dialog, such as an Activity.
     */
    public void sendLogFile(final Handler handler) {
        OnePassLogger.d(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));

        if (getSendConstraint().equals("")) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            alertDialogBuilder.setMessage(CertInfo.m(""));
            alertDialogBuilder.setPositiveButton(mOpLoggerManager.getPositiveString(), new SendLogListener(this, handler));
            alertDialogBuilder.setNegativeButton(mOpLoggerManager.getNegativeString(), new CancelSendListener(this, handler));
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.show();
        } else if (getSendConstraint().equals("")) {
            sendLog(handler);
        }
        OnePassLogger.d(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
    }

    /**
     * Variant of sendLog that first empties the zip directory if the previous send succeeded, then
     * resets that flag. The zip directory is listed before zipping, so the fallback after a failed
     * zip needs archives that already existed. Unlike sendLog, an empty listing fails here.
     */
    public void sendLogFileWhihServer(Handler handler) {
        OnePassLogger.d(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = prefs.edit();

        if (prefs.getBoolean("isSendSuccess", false)) {
            OnePassLogger.i(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
            initZipDir();
        }

        edit.putBoolean("isSendSuccess", false);
        edit.commit();

        boolean bRet = false;
        Bundle sendResultBundle = new Bundle();
        Message sendCompletMsg = handler.obtainMessage();
        String[] tmpFileList = getFileList(mZipDirPath);

        bRet = zipLogFile();
        if (bRet == false) {
            if (tmpFileList == null || tmpFileList.length <= 0) {
                OnePassLogger.w(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
                bRet = false;
            } else {
                bRet = true;
            }
        }
        if (bRet == true) {
            // pick the send mode case by hash code, then by value
            int sendModeCase = -1;
            int hashCode = mSendMode.hashCode();
            if (hashCode == 50 && mSendMode.equals("")) {
                sendModeCase = 0;
            } else if (hashCode == 49 && mSendMode.equals("")) {
                sendModeCase = 1;
            }
            switch (sendModeCase) {
                case 0:
                    OnePassLogger.i(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
                    bRet = mOpLoggerSender.sendToEmail(mContext);
                    if (bRet == false) {
                        OnePassLogger.w(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
                        bRet = false;
                    }
                    break;
                case 1:
                    OnePassLogger.i(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
                    // On server success the method returns without storing the result or posting a
                    // message. Reporting is left to what sendToServer does with the handler.
                    bRet = mOpLoggerSender.sendToServer(handler);
                    if (bRet == true) {
                        OnePassLogger.i(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m("") + true);
                        OnePassLogger.d(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
                        return;
                    } else {
                        OnePassLogger.w(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
                    }
                    bRet = false;
                    break;
                default:
                    bRet = false;

            }
        }

        OnePassLogger.i(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m("") + bRet);
        setLogSendResult(bRet);
        sendResultBundle.putBoolean("sendResult", bRet);
        sendCompletMsg.setData(sendResultBundle);
        handler.sendMessage(sendCompletMsg);
        OnePassLogger.d(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
    }

    public void setAgreeMsg(String agreeMsg) {
        mAgreeMsg = agreeMsg;
    }

    public void setConstraint(boolean isEnable) {
        if (isEnable == true)
            setSendConstraint("");
        else
            setSendConstraint("");
    }

    /**
     * Needs mOpLoggerSender, which only the init methods create.
     */
    public void setDeviceId(String deviceId) {
        mOpLoggerSender.setDeviceMac(deviceId);
    }

    public void setDeviceLogCollect(String isEnable) {
        mDeviceLogCollect = isEnable;
    }

    public void setFailMsg(String failMsg) {
        mFailMsg = failMsg;
    }

    /**
     * Stores the e-mail settings first, because initLogger reads them. The device id is set only
     * after initLogger, since the sender exists from that point. Module name and log file name
     * both take the current shared tag.
     */
    public void setInitEMailLog(String sendInfo, int maxSize, String userId, String siteId, String svcId, String deviceId) {
        setSendInfo(sendInfo);
        setSendMode("");
        setMaxSize(maxSize);
        setModuleName(mTag);
        setLogFileName(mTag);
        setDeviceLogCollect("");
        initLogger(userId, siteId, svcId);
        setDeviceId(deviceId);
    }

    /**
     * Same order as setInitEMailLog. setSendSvcInfo and setDeviceId come after initLogger because
     * both go through the sender it creates.
     */
    public void setInitServerLog(int maxSize, String userId, String siteId, String svcId, String deviceId, String svcname, String sendInfo) {
        setSendMode("");
        setMaxSize(maxSize);
        setModuleName(mTag);
        setLogFileName(mTag);
        setDeviceLogCollect("");
        initLogger(userId,siteId,svcId);
        setSendSvcInfo(sendInfo,svcname);
        setDeviceId(deviceId);
    }

    public void setIsGetAgreement(boolean isGetAgreement) {
        mIsGetAgreement = isGetAgreement;
    }

    public void setIsSendLog(boolean isSend) {
        mIsSendLog = isSend;
    }

    public void setLogFileName(String logFileName) {
        mLogFileName = logFileName;
    }

    public void setLogFilePassWord(String logFilePassWord) {
        mLogFilePassword = logFilePassWord;
    }

    /**
     * commit writes synchronously. The value is read back by isLogSendSucceed and
     * sendLogFileWhihServer.
     */
    public void setLogSendResult(boolean isSuccess) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("isSendSuccess", isSuccess);
        edit.commit();
    }

    /**
     * Sets "isDisagree", which makes the next isLogSendSucceed return true without clearing the
     * zip directory.
     */
    public void setLogSendSucceed() {
        OnePassLogger.d(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("isDisagree", true);
        edit.commit();
        OnePassLogger.d(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m(""));
    }

    public void setMaxSize(int maxSize) {
        mMaxSize = maxSize;
    }

    public void setModuleName(String moduleName) {
        mModuleName = moduleName;
    }

    /**
     * Needs a context and builds both paths as strings from getFilesDir. For example,
     * "/data/user/0/pkg/files" gives "/data/user/0/pkg/files/LOGFILE/" and
     * "/data/user/0/pkg/files/LOGFILE/ZIPFILE/".
     */
    public void setRootDir() {
        mRootDir = mContext.getFilesDir();
        OnePassLogger.i(mTag, CLASS_NAME, CertInfo.m(""), CertInfo.m("") + mRootDir.getPath());
        mRootDirPath = mRootDir + mLogFileDir;
        mZipDirPath = mRootDirPath + mZipFileDir;
    }

    public void setSendConstraint(String sendConstraint) {
        mSendConstraint = sendConstraint;
    }

    public void setSendInfo(String sendInfo) {
        mSendInfo = sendInfo;
    }

    public void setSendMode(String sendMode) {
        mSendMode = sendMode;
    }

    /**
     * Needs the sender created by an init method.
     */
    public void setSendSvcInfo(String serviceInfo, String serviceName) {
        mOpLoggerSender.setSvcInfo(serviceInfo, serviceName);
    }

    public void setSuccessMsg(String successMsg) {
        mSuccessMsg = successMsg;
    }

    /**
     * A stored entry for tag overwrites the global isDebug, and that value then persists. With
     * {"A"=true}, a call for "A" sets isDebug true, and a later call for an unknown "B" also
     * returns true.
     */
    public static boolean GetIsWritableLog(String tag){
        if (mLogMap.size() != 0){
            if(mLogMap.containsKey(tag)){
                isDebug = mLogMap.get(tag);
            }
        }
        return isDebug;
    }


    /**
     * Records the flag only in mLogMap. isDebug changes at the next GetIsWritableLog(String) call
     * for this tag.
     */
    public static void SetIsWritableLog(boolean isWritable, String tag){
        if(mLogMap!=null){
            mLogMap.put(tag,isWritable);
        }
    }

}
