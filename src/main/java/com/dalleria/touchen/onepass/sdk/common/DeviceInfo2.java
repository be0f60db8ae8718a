/*
 * Reads device, build, package, telephony, audio and Wi-Fi details through a Context. The phone
 * number, carrier name and encoded MAC address are kept in static fields shared by all instances,
 * so after a successful lookup later calls return the cached value until clearCache() resets it. A
 * null or empty cached value is not reused, so a failed lookup is tried again on the next call.
 * Telephony lookups catch exceptions and return null, while package lookups fall back to a string
 * from a helper call or to zero. A value under IMEI_KEY can be written to and read from default
 * SharedPreferences.
 */
package com.dalleria.touchen.onepass.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.priretec.fido.uaf.metadata.VerificationMethodDescriptor;
import com.priretec.fido.uaf.processor.AuthPubKey;
import com.dalleria.common.logger.OnePassLogger;

/**
 * 디바이스의 각종 정보(앱 버전, 디바이스 아이디, 핸드폰번호, 통신사, MAC 주소 등)를 조회한다.
 * 핸드폰번호, 통신사, MAC 주소는 한 번 조회한 뒤 캐시한다.
 */
public class DeviceInfo2 {

    private static String cachedCarrierName;
    private static final String IMEI_KEY = "onepass_sdk_imei";
    private static String cachedPhoneNumber;
    private static final String LOG_TAG = "RaonPhoneInfo";

  private static String cachedToken;
  private static String cachedMacAddress;
  private static String cachedAlias;

  /**
   * Used by the instance methods for the package manager, system services and content resolver;
   * the static methods take their own Context instead.
   */
  Context context;

    public DeviceInfo2(Context context) {
        this.context = context;
    }

    public String getVersionName(){
        OnePassLogger.d(LOG_TAG, AuthPubKey.d(""), VerificationMethodDescriptor.d(""));
        String version = "";
        try {
            // Flags 0 request only basic package information, which is enough to read versionName.
            PackageInfo i = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            version = i.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            OnePassLogger.e(LOG_TAG, AuthPubKey.d(""), VerificationMethodDescriptor.d("")+ex.getMessage());
            OnePassLogger.d(LOG_TAG, AuthPubKey.d(""), VerificationMethodDescriptor.d(""));
            return AuthPubKey.d(""); //$NON-NLS-1$
        }
        OnePassLogger.d(LOG_TAG, VerificationMethodDescriptor.d(""), AuthPubKey.d(""));
        return version;
    }

    public String getPhoneNumber() {
    OnePassLogger.d(LOG_TAG, VerificationMethodDescriptor.d(""),
        AuthPubKey.d(""));
    // Only a non-null, non-empty cached number short-circuits the lookup.
    if (cachedPhoneNumber != null && !cachedPhoneNumber.isEmpty()) {
      OnePassLogger.d(LOG_TAG, VerificationMethodDescriptor.d(""),
          AuthPubKey.d(""));
      return cachedPhoneNumber;
    }

    OnePassLogger.i(LOG_TAG, VerificationMethodDescriptor.d(""),
        AuthPubKey.d(""));
    String phoneNumber = null;
    try {
      // getLine1Number may return null, in which case startsWith throws NullPointerException, the
      // catch logs it, and null is cached and returned.
      phoneNumber = ((TelephonyManager) context.getSystemService(VerificationMethodDescriptor.d(
          ""))).getLine1Number();
      // When the number begins with the prefix from the first helper call, every occurrence of the
      // second helper string is removed.
      if (phoneNumber.startsWith(AuthPubKey.d(""))) {
        phoneNumber = phoneNumber.replace(VerificationMethodDescriptor.d(""), "");
      }
    } catch (Exception e) {
      OnePassLogger.e(LOG_TAG, AuthPubKey.d(""),
          VerificationMethodDescriptor.d("") + e.getMessage());
    }
    cachedPhoneNumber = phoneNumber;
    OnePassLogger.d(LOG_TAG, AuthPubKey.d(""),
        VerificationMethodDescriptor.d(""));
    return phoneNumber;
  }

    public String getAndroidId() {
        OnePassLogger.d(LOG_TAG, AuthPubKey.d(""),
            VerificationMethodDescriptor.d(""));
        String id = Settings.Secure.getString(this.context.getContentResolver(), AuthPubKey.d(""));
        OnePassLogger
            .d(LOG_TAG, VerificationMethodDescriptor.d(""), AuthPubKey.d(""));
        return id;
    }

    /**
     * 제조사 얻기
     */
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * 기기 이름 얻기
     */
    public String getDevice() {
        return Build.DEVICE;
    }

    /**
     * 빈 문자열을 반환한다.
     */
    public String getPlaceholder() {
       return "";
    }

    /**
     * 네트워크 운영자 이름 얻기
     */
    public String getNetworkOperatorName() {
        OnePassLogger.d(LOG_TAG, VerificationMethodDescriptor.d(""),
            AuthPubKey.d(""));

        try {
            // Any failure here, including a null service, is caught and turned into a null result.
            TelephonyManager manager = (TelephonyManager) this.context.getSystemService(VerificationMethodDescriptor.d(""));
          OnePassLogger
              .d(LOG_TAG, AuthPubKey.d(""), VerificationMethodDescriptor
                  .d(""));
            return manager.getNetworkOperatorName();
        } catch (Exception e) {
            OnePassLogger.e(LOG_TAG, AuthPubKey.d(""),
                VerificationMethodDescriptor.d("")+e.getMessage());
            OnePassLogger.d(LOG_TAG, AuthPubKey.d(""),
                VerificationMethodDescriptor.d(""));
            return null;
        }
    }

    /**
     * 기기 모델 얻기
     */
    public String getModel() {
        return Build.MODEL;
    }

    /**
     * 배포판 ID 얻기
     */
    public String getBuildId() {
        return Build.ID;
    }

    /**
     * 버전 얻기
     */
    public String getDisplay() {
        return Build.DISPLAY;
    }

    /**
     * 기기 호스트명 얻기
     */
    public String getHost() {
       return Build.HOST;
    }

    /**
     * 통신사 이름- 캐시 된 값을 반환.
     */
    public String getCarrierName() {
        OnePassLogger.d(LOG_TAG, AuthPubKey.d(""), VerificationMethodDescriptor.d(""));

        // As with the phone number, only a non-empty cached name is reused.
        if (cachedCarrierName != null && !cachedCarrierName.isEmpty()){
          OnePassLogger
              .d(LOG_TAG, AuthPubKey.d(""), VerificationMethodDescriptor
                  .d(""));
            return cachedCarrierName;
        }

      OnePassLogger.i(LOG_TAG, AuthPubKey.d(""),  VerificationMethodDescriptor.d(""));
      String carrierName=null;
        try {
            TelephonyManager manager = (TelephonyManager) this.context.getSystemService(AuthPubKey.d(""));
            // Integer.parseInt throws NumberFormatException when the operator string is empty or
            // not numeric, which leaves carrierName null. For example, "45005" parses to 45005 and
            // falls into the second group below.
            String carrierNum = manager.getNetworkOperator();

            int inttype = Integer.parseInt(carrierNum);

            // MCC+MNC 코드로 통신사를 구분한다.
            switch ( inttype )
            {
                // The codes are grouped: 45002, 45004 and 45008 share one name; 45003, 45005 and
                // 45011 share another; 45006 has a third; and every other code gets the default.
                case 45002 :
                case 45004 :
                case 45008 :
                {
                    carrierName = "";
                }
                break;
                case 45003 :
                case 45005 :
                case 45011 :
                {
                    carrierName = "";
                }
                break;
                case 45006 :
                {
                    carrierName = "";
                }
                break;
                default :
                {
                    carrierName = "";
                }
                break;
            }

        } catch (Exception e) {
          OnePassLogger
              .e(LOG_TAG, VerificationMethodDescriptor
                  .d(""), AuthPubKey
                  .d("") + e.getMessage());
        }

        // Even a null result is stored, but the check at the top ignores a null cache, so the
        // lookup runs again on the next call.
        cachedCarrierName = carrierName;
        OnePassLogger.d(LOG_TAG,VerificationMethodDescriptor.d("") , AuthPubKey.d(""));
        return carrierName;
    }
    /**
     * 사용자 얻기
     */
    public String getUser() {
        return Build.USER;
    }

    /**
     * 배포판 만들어진 시간 얻기 (시간 형식은 유닉스)
     */
    public long getBuildTime() {
        return Build.TIME;
    }

    /**
     * 사운드모드 얻기
     */
    public int getRingerMode() {
        OnePassLogger.d(LOG_TAG, VerificationMethodDescriptor.d(""),
            AuthPubKey.d(""));
        // Unlike the telephony methods, nothing is caught here, so a failure propagates to the
        // caller.
        AudioManager audioManager = (AudioManager) this.context.getSystemService(VerificationMethodDescriptor.d(""));
        OnePassLogger
            .d(LOG_TAG, AuthPubKey.d(""),
                VerificationMethodDescriptor.d(""));
        // Returns one of the AudioManager RINGER_MODE_* constants: normal, silent or vibrate.
        return audioManager.getRingerMode();
    }

  public static String getDeviceId(Context context) {
    return RaonUtil.getDeviceID(context);
    }

    /**
     * 어플리케이션 버전 이름 얻기
     *
     * @param activity
     */
    public static String getAppVersionName(final Activity activity) {
        OnePassLogger.d(LOG_TAG, VerificationMethodDescriptor.d(""),
            AuthPubKey.d(""));
        String version = "";
        try {
            PackageInfo i = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            version = i.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            OnePassLogger
                .e(LOG_TAG, VerificationMethodDescriptor.d(""),
                    AuthPubKey.d("") + ex.getMessage());
            return VerificationMethodDescriptor.d("");
        }
        OnePassLogger.d(LOG_TAG, AuthPubKey.d(""),
            VerificationMethodDescriptor.d(""));
        return version;
    }

    /**
     * Returns the value stored under IMEI_KEY in the default preferences, or an empty string when
     * none was stored.
     */
    private static String getStoredImei(Context context) {
        OnePassLogger.d(LOG_TAG, VerificationMethodDescriptor.d(""),
            AuthPubKey.d(""));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String imei = "";
        if (sharedPreferences.contains(IMEI_KEY)) {
            imei = sharedPreferences.getString(IMEI_KEY, "");
        }
      OnePassLogger.i(LOG_TAG, VerificationMethodDescriptor.d(""),
          AuthPubKey.d("") + imei);
      OnePassLogger.d(LOG_TAG, VerificationMethodDescriptor.d(""),
          AuthPubKey.d(""));
        return imei;
    }

    /**
     * 어플리케이션 버전 코드 얻기
     *
     * @param activity
     */
    public static int getAppVersionCode(final Activity activity) {
        OnePassLogger.d(LOG_TAG, VerificationMethodDescriptor.d(""),
            AuthPubKey.d(""));
        int code = 0;
        try {
            PackageInfo i = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // On NameNotFoundException the code stays 0, so callers receive 0 instead of an
            // exception.
            code = i.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            OnePassLogger
                .e(LOG_TAG, VerificationMethodDescriptor.d(""),
                    AuthPubKey.d("") + ex.getMessage());
        }
        OnePassLogger.d(LOG_TAG, VerificationMethodDescriptor.d(""),
            AuthPubKey.d(""));
        return code;
    }

    /**
     * MAC 주소를 Base64로 인코딩해 반환한다. WifiManager를 사용 하므로 android.permission.ACCESS_WIFI_STATE이 필요함.
     *
     * @param context
     */
    public static String getMacAddress2(Context context) {
        OnePassLogger.d(LOG_TAG, AuthPubKey.d(""),
            VerificationMethodDescriptor.d(""));
        // Returns the cached encoding when present; a MAC that came back null was never cached, so
        // it is looked up again.
        if (cachedMacAddress != null && !cachedMacAddress.isEmpty()){
          OnePassLogger
              .i(LOG_TAG, AuthPubKey.d(""), VerificationMethodDescriptor
                  .d("") + cachedMacAddress);
            OnePassLogger.d(LOG_TAG, AuthPubKey.d(""),
                VerificationMethodDescriptor.d(""));
            return cachedMacAddress;
        }

      OnePassLogger.i(LOG_TAG, AuthPubKey.d(""),
          VerificationMethodDescriptor.d(""));
      WifiManager manager = (WifiManager) context.getSystemService(AuthPubKey.d(""));
        WifiInfo info = manager.getConnectionInfo();
        String mac = info.getMacAddress();
        // A null MAC yields an empty string and leaves the cache untouched.
        if (mac == null){
          OnePassLogger.w(LOG_TAG, VerificationMethodDescriptor.d(""),
              AuthPubKey.d(""));
            OnePassLogger.d(LOG_TAG, VerificationMethodDescriptor.d(""),
                AuthPubKey.d(""));
            return "";
        }
        // The bytes come from the platform default charset, and Base64.DEFAULT appends a line
        // terminator. A 17-character colon-separated MAC therefore encodes to 24 characters plus a
        // trailing newline, and that whole string is what gets cached.
        byte[] macAddress = Base64.encode(mac.getBytes(),Base64.DEFAULT);
        cachedMacAddress = new String(macAddress);

      OnePassLogger.i(LOG_TAG, VerificationMethodDescriptor.d(""),
          AuthPubKey.d("") +
              cachedMacAddress);
      OnePassLogger.d(LOG_TAG, VerificationMethodDescriptor.d(""),
          AuthPubKey.d(""));
        return cachedMacAddress;
    }

    private static void storeImei(String imei ,final Context context) {
        OnePassLogger.d(LOG_TAG, VerificationMethodDescriptor.d(""),
            AuthPubKey.d(""));
      OnePassLogger
          .i(LOG_TAG, VerificationMethodDescriptor.d(""), AuthPubKey
              .d("") + imei);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(IMEI_KEY, imei);
        // commit() writes synchronously; its boolean result is not checked.
        editor.commit();

      OnePassLogger.d(LOG_TAG, VerificationMethodDescriptor.d(""),
          AuthPubKey.d(""));
    }

  /**
   * Resets all five static caches, so the next getPhoneNumber, getCarrierName and getMacAddress2
   * call does a fresh lookup.
   */
  public static void clearCache() {
    OnePassLogger.d(LOG_TAG, VerificationMethodDescriptor.d(""),
        AuthPubKey.d(""));
    cachedToken = null;
    cachedMacAddress = null;
    cachedAlias = null;
    cachedPhoneNumber = null;
    cachedCarrierName = null;
    OnePassLogger.d(LOG_TAG, VerificationMethodDescriptor.d(""),
        AuthPubKey.d(""));
  }
}
