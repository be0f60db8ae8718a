/*
 * Derives stable device and caller identifiers for an authenticator layer and provides small
 * crypto and lookup helpers around them. Device ID, IMEI, SIM serial and the derived UUID are
 * computed once and cached as strings in the app's default SharedPreferences through readPref and
 * savePref, so later calls return the stored value instead of querying the system again.
 * GetRealWrapKey builds on getIMEI and getDeviceID to produce the key bytes that
 * encryptwithWrapKey and decryptwithWrapKey pass to SecureRandomSource, and generateKHAccessToken
 * hashes caller-supplied IDs through hashWithSHA256. Other helpers hash the calling package's
 * signing certificate, call a class by reflection, look up resources, check the device brand and
 * class availability, and match authenticator IDs.
 */
package com.dalleria.oms.asm.utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.priretec.fido.crypto.SecureRandomSource;
import com.priretec.fido.error.TlvException;
import com.priretec.fido.core.util.Hex;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.asm.ASMConst;
import com.dalleria.oms.asm.command.DeregisterIn;
import com.dalleria.oms.asm.command.Extension;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.UUID;

public class ASMUtility {
    private static final String TAG = ASMUtility.class.getSimpleName();

    /**
     * Preference keys for the cached identifiers, all stored in the same default SharedPreferences
     * file; OMS_IMEI_KEY is only read in this class and is checked before IMEI_KEY.
     */
    private static final String IMEI_KEY = "onepass_sdk_imei";
    private static final String SIM_SERIAL_KEY = "onepass_sdk_simserail";
    private static final String ANDROID_ID_KEY = "onepass_sdk_androidid";
    private static final String DEVICE_ID_KEY = "onepass_sdk_deviceid";
    private static final String OMS_IMEI_KEY = "onepass_oms_imei";

    /**
     * Set once the class probed in isLoadedSamsungPass has loaded; only success is cached, so a
     * failed probe is retried on every call.
     */
    private static boolean samsungLoaded = false;

    public static byte[] getDeviceID(Context context) {
        return getDeviceID(null, context);
    }

    /**
     * Returns the cached device ID if one exists, otherwise derives it, Base64-encodes it and
     * caches it; returns null only if derivation throws.
     */
    public static byte[] getDeviceID(String imei, Context context) {
        OnePassLogger.d(TAG, DeregisterIn.decode(""), Extension.decode(""));
        byte[] ret = null;
        String deviceID = readPref(DEVICE_ID_KEY, context);
        OnePassLogger.i(TAG, DeregisterIn.decode(""), Extension.decode("") + deviceID);
        // readPref returns an empty string for a missing key, so the empty check is what sends a
        // first call into derivation.
        if(deviceID != null && !deviceID.isEmpty()){
            OnePassLogger.i(TAG, DeregisterIn.decode(""), Extension.decode(""));
            // The cached value is the Base64 text saved below, so its bytes equal what the first
            // call returned and repeat calls give the same result.
            ret = deviceID.getBytes();
            OnePassLogger.d(TAG, DeregisterIn.decode(""), Extension.decode(""));
            return ret;
        }

        try {
            String temp = null;
            // Up to API 28 the ID combines IMEI, SIM serial and Android ID; newer releases
            // restrict those telephony identifiers, so the UUID path is used instead.
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P) {
                if (imei == null) { // 외부에서 imei 가 넘어오지 않으면 내부에서 구한다
                    imei = getIMEI(context);
                }
                OnePassLogger.i(TAG, DeregisterIn.decode(""), Extension.decode("") + imei);

                String serialno = GetSimSerial(context);
                OnePassLogger.i(TAG, DeregisterIn.decode(""), Extension.decode("") + serialno);

                String androidID = Settings.Secure.getString(context.getContentResolver(),
                        DeregisterIn.decode(""));
                // Concatenating with an empty string turns a null result into the text "null", so
                // the hashCode call below cannot throw.
                androidID = "" + androidID;
                OnePassLogger.i(TAG, Extension.decode(""), DeregisterIn.decode("") + androidID);

                // combine android id, imei and sim serial into one UUID
                UUID deviceUuid = new UUID(androidID.hashCode(),
                        ((long) imei.hashCode() << 32) | serialno.hashCode());
                // Example: Android ID "a" (hash 97), IMEI "1" (hash 49) and serial "2" (hash 50)
                // give high bits 0x61 and low bits (49 << 32) | 50, which prints as
                // 00000000-0000-0061-0000-003100000032.
                temp = deviceUuid.toString();
            } else {
                temp = getDeviceUUID(context);
            }
            // NO_WRAP keeps the encoding on one line, so it survives being stored as a string
            // preference and turned back into bytes.
            ret = Base64.encode(temp.getBytes(), Base64.NO_WRAP);
        } catch (Exception e) {
            OnePassLogger.e(TAG, Extension.decode(""), DeregisterIn.decode("") + e.getMessage());
            ret = null;
        }
        // Only a successful result is cached; after a failure the next call tries the whole
        // derivation again.
        if (ret != null) {
            savePref(DEVICE_ID_KEY, new String(ret), context);
        }
        OnePassLogger.d(TAG, Extension.decode(""), DeregisterIn.decode(""));
        return ret;
    }

    /**
     * Looks up the IMEI in order: the OMS key, then this class's own cached key, then the
     * TelephonyManager; the result is never null.
     */
    private static String getIMEI(Context context)
    {
        OnePassLogger.d(TAG, Extension.decode(""), DeregisterIn.decode(""));
        String ret = readPref(OMS_IMEI_KEY, context);
        if(ret != null && !ret.isEmpty()){
            OnePassLogger.i(TAG, Extension.decode(""), DeregisterIn.decode("") + ret);
            OnePassLogger.d(TAG, Extension.decode(""), DeregisterIn.decode(""));
            return ret;
        }
        ret = readPref(IMEI_KEY, context);
        if(ret != null && !ret.isEmpty()){
            OnePassLogger.i(TAG, Extension.decode(""), DeregisterIn.decode("") + ret);
            OnePassLogger.d(TAG, Extension.decode(""), DeregisterIn.decode(""));
            return ret;
        }

        // Starting from an empty string means a failed lookup is saved as empty, and readPref's
        // empty check makes the next call query again.
        ret = "";
        try {
            // A null device ID becomes the text "null", which is cached and returned from then on.
            ret = "" + ((TelephonyManager) context.getSystemService(Extension.decode(""))).getDeviceId();
        } catch (Exception ex) {
            OnePassLogger.e(TAG, DeregisterIn.decode(""), Extension.decode("") + ex.getMessage());
        }

        OnePassLogger.i(TAG, DeregisterIn.decode(""), Extension.decode("") + ret);
        savePref(IMEI_KEY, ret, context);
        OnePassLogger.d(TAG, DeregisterIn.decode(""), Extension.decode(""));
        return ret;
    }

    /**
     * Same cache-then-query pattern as getIMEI, with a single cache key; a null serial is stored
     * as the text "null".
     */
    public static String GetSimSerial(Context context) {
        String ret;
        OnePassLogger.d(TAG, Extension.decode(""), DeregisterIn.decode(""));
        ret = readPref(SIM_SERIAL_KEY, context);
        if(ret != null && !ret.isEmpty()){
            return ret;
        }
        ret = "";
        try {
            ret = "" + ((TelephonyManager) context.getSystemService(Extension.decode("")))
                    .getSimSerialNumber();
        } catch (Exception ex) {
            OnePassLogger.e(TAG, DeregisterIn.decode(""), Extension.decode("") + ex.getMessage());
        }
        OnePassLogger.i(TAG, DeregisterIn.decode(""), Extension.decode("") + ret);
        savePref(SIM_SERIAL_KEY, ret, context);
        OnePassLogger.d(TAG, DeregisterIn.decode(""), Extension.decode(""));
        return ret;
    }

    /**
     * Returns a UUID string that stays the same across calls because the first result is stored
     * under ANDROID_ID_KEY.
     */
    public static String getDeviceUUID(Context context) {
        OnePassLogger.d(TAG, DeregisterIn.decode(""), Extension.decode(""));

        UUID deviceUuid = null;
        String androidID = readPref(ANDROID_ID_KEY,context);
        if(androidID != null && !androidID.isEmpty()){
            // The stored value must parse as a UUID; only the save below writes this key, and it
            // always writes a UUID string.
            deviceUuid = UUID.fromString(androidID);
        } else {
            String imei = "";
            androidID = Settings.Secure.getString(context.getContentResolver(),
                    DeregisterIn.decode(""));
            try {
                // A null Android ID fails the comparison, and its getBytes call then throws into
                // the catch block, which produces a random UUID.
                if(!Extension.decode("").equals(androidID)){
                    // nameUUIDFromBytes gives a name-based UUID, so the same Android ID always
                    // maps to the same UUID.
                    deviceUuid = UUID.nameUUIDFromBytes(androidID.getBytes(DeregisterIn.decode("")));
                } else {
                	imei = ((TelephonyManager) context.getSystemService(Extension.decode(""))).getDeviceId();
                    if (imei != null) {
                    	deviceUuid = UUID.nameUUIDFromBytes(imei
                                .getBytes(DeregisterIn.decode("")));
                    } else {
                        deviceUuid = UUID.randomUUID();
                    }
                }
            } catch (Exception e) {
                OnePassLogger.e(TAG, Extension.decode(""), DeregisterIn.decode("") + e.getMessage());
                deviceUuid = UUID.randomUUID();
            }
            // Saving the result, random UUIDs included, is what makes later calls stable until the
            // preferences are cleared.
            savePref(ANDROID_ID_KEY, deviceUuid.toString(), context);
        }
        OnePassLogger.d(TAG, Extension.decode(""), DeregisterIn.decode(""));
        return deviceUuid.toString();
    }

    /**
     * Returns the bytes of one decoded constant, the same for every context.
     */
    public static byte[] getPersonaId(Context context) {
        return Extension.decode("").getBytes();
    }

    /**
     * Resolves the app's uid, takes the first package that shares it, reads that package's first
     * signing certificate and returns a digest of its encoded form; every failure path returns
     * null.
     */
    public static byte[] getCallerID(Context context) {
        OnePassLogger.d(TAG, DeregisterIn.decode(""), Extension.decode(""));

        int intUid = 0;
        try {
            String pkgName = context.getPackageName();

            // get uid
            intUid = context.getPackageManager().getApplicationInfo(pkgName,
                    PackageManager.GET_META_DATA).uid;
        } catch (PackageManager.NameNotFoundException e) {
            OnePassLogger.e(TAG, DeregisterIn.decode(""), Extension.decode("") + e.getMessage());
            OnePassLogger.d(TAG, DeregisterIn.decode(""), Extension.decode(""));
            return null;
        } catch (Exception e) {
            OnePassLogger.e(TAG, DeregisterIn.decode(""), Extension.decode("") + e.getMessage());
            OnePassLogger.d(TAG, DeregisterIn.decode(""), Extension.decode(""));
            return null;
        }

        // get cert of package
        String[] packageNames = context.getPackageManager().getPackagesForUid(intUid);
        // getPackagesForUid returns null for an unknown uid; with several packages on a shared uid
        // only the first one is used.
        if (packageNames == null) {
            OnePassLogger.w(TAG, DeregisterIn.decode(""), Extension.decode(""));
            OnePassLogger.d(TAG, DeregisterIn.decode(""), Extension.decode(""));
            return null;
        }

        try {
            byte[] signature = context.getPackageManager().getPackageInfo(packageNames[0],
                    PackageManager.GET_SIGNATURES).signatures[0].toByteArray();

            ByteArrayInputStream stream = new ByteArrayInputStream(signature);
            CertificateFactory certFactory = CertificateFactory.getInstance(DeregisterIn.decode(""));
            X509Certificate cert = (X509Certificate) certFactory.generateCertificate(stream);

            MessageDigest sha256 = MessageDigest.getInstance((Extension.decode("")));
            OnePassLogger.d(TAG, DeregisterIn.decode(""), Extension.decode(""));
            return sha256.digest(cert.getEncoded());

        } catch (Exception e) {
            OnePassLogger.e(TAG, DeregisterIn.decode(""), Extension.decode("") + e.getMessage());
            OnePassLogger.d(TAG, DeregisterIn.decode(""), Extension.decode(""));
            return null;
        }
    }

    /**
     * Same certificate digest as getCallerID, taken from an Activity; here only
     * NameNotFoundException is caught during the uid lookup.
     */
    public static byte[] getASMFacetID(Activity activity) {
        OnePassLogger.d(TAG, DeregisterIn.decode(""), Extension.decode(""));

        int uid;
        try {
            uid = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA).uid;
        } catch (PackageManager.NameNotFoundException e) {
            OnePassLogger.e(TAG, DeregisterIn.decode(""), Extension.decode("") + e.getMessage());
            OnePassLogger.d(TAG, DeregisterIn.decode(""), Extension.decode(""));
            return null;
        }

        // get cert of package
        String[] packageNames = activity.getPackageManager().getPackagesForUid(uid);
        if (packageNames == null) {
            OnePassLogger.w(TAG, DeregisterIn.decode(""), Extension.decode(""));
            OnePassLogger.d(TAG, DeregisterIn.decode(""), Extension.decode(""));
            return null;
        }

        try {
            byte[] signature = activity.getPackageManager().getPackageInfo(packageNames[0],
                    PackageManager.GET_SIGNATURES).signatures[0].toByteArray();

            ByteArrayInputStream stream = new ByteArrayInputStream(signature);
            CertificateFactory certFactory = CertificateFactory.getInstance(DeregisterIn.decode(""));
            X509Certificate cert = (X509Certificate) certFactory.generateCertificate(stream);

            MessageDigest sha256 = MessageDigest.getInstance((Extension.decode("")));
            OnePassLogger.d(TAG, DeregisterIn.decode(""), Extension.decode(""));
            return sha256.digest(cert.getEncoded());

        } catch (Exception e) {
            OnePassLogger.e(TAG, DeregisterIn.decode(""), Extension.decode("") + e.getMessage());
            OnePassLogger.d(TAG, DeregisterIn.decode(""), Extension.decode(""));
            return null;
        }
    }

    /**
     * Uses the IMEI bytes when the IMEI is non-empty and matches neither of two decoded values
     * (ignoring case), otherwise the Base64 device ID.
     */
    public static byte[] GetRealWrapKey(Context context) {
        OnePassLogger.d(TAG, DeregisterIn.decode(""), Extension.decode(""));
        byte [] ret = null;

        // Both sources are cached in preferences, so the key stays the same between encrypt and
        // decrypt only while those entries persist; clearing them changes the key.
        String imei = getIMEI(context);
        if(imei != null && !imei.isEmpty() && !DeregisterIn.decode("").equalsIgnoreCase(imei) && !Extension.decode("").equalsIgnoreCase(imei)){
            ret = imei.getBytes();
        } else {
            ret = getDeviceID(context);
        }

        OnePassLogger.d(TAG, DeregisterIn.decode(""), Extension.decode(""));
        return ret;
    }

    /**
     * Passes the wrap key first and the ciphertext second to SecureRandomSource.decrypt.
     */
    public static byte[] decryptwithWrapKey(byte[] wrapKey, byte[] encKey) throws TlvException {
        OnePassLogger.d(TAG, DeregisterIn.decode(""), Extension.decode(""));
        return SecureRandomSource.decrypt(wrapKey, encKey);
    }

    public static byte[] encryptwithWrapKey(byte[] wrapKey, byte[] OrgKey) throws TlvException {
        OnePassLogger.d(TAG, DeregisterIn.decode(""), Extension.decode(""));
        return SecureRandomSource.encrypt(wrapKey, OrgKey);
    }

    /**
     * Wraps the checked NoSuchAlgorithmException in a TlvException so callers deal with a single
     * exception type.
     */
    public static byte[] hashWithSHA256(byte data[]) throws TlvException {
        OnePassLogger.d(TAG, DeregisterIn.decode(""), Extension.decode(""));
        try {
            MessageDigest sha256 = MessageDigest.getInstance((("SHA-256")));
            sha256.update(data);
            byte[] hash = sha256.digest();
            OnePassLogger.d(TAG, DeregisterIn.decode(""), Extension.decode(""));

            return hash;
        } catch (NoSuchAlgorithmException e) {
            OnePassLogger.e(TAG, DeregisterIn.decode(""), Extension.decode("") + e.getMessage());
            OnePassLogger.d(TAG, DeregisterIn.decode(""), Extension.decode(""));
            throw new TlvException(DeregisterIn.decode(""));
        }
    }

    /**
     * Concatenates the four inputs in a fixed order and hashes the result; any change to the order
     * or contents gives a different token.
     */
    public static byte[] generateKHAccessToken(byte[] appID, byte[] personaID, byte[] deviceID, byte[] deviceMetadata) {
        OnePassLogger.d(TAG, Extension.decode(""), DeregisterIn.decode(""));
        byte[] ret = null;
        byte khContentArray[] = Hex.concat(appID, personaID, deviceID, deviceMetadata);

        try {
            ret = hashWithSHA256(khContentArray);
        } catch (TlvException e) {
            OnePassLogger.e(TAG, Extension.decode(""), DeregisterIn.decode("") + e.getMessage());
            ret = null;
        }
        OnePassLogger.d(TAG, Extension.decode(""), DeregisterIn.decode(""));
        return ret;
    }

    /**
     * Loads a class by its decoded name, creates it with its no-arg constructor and invokes a
     * decoded method that takes two String parameters, returning that method's result as a String.
     */
    public static String getNewFinalChallengeParmas(String registrationID, String fcpStatus) {
        OnePassLogger.d(TAG, DeregisterIn.decode(""), Extension.decode(""));
        Object ret = null;
        Object sdkObj = null;
        Method callMethod;

        try {
            sdkObj = Class.forName(DeregisterIn.decode("")).newInstance();
            if (sdkObj == null) {
                OnePassLogger.w(TAG, Extension.decode(""), DeregisterIn.decode(""));
                OnePassLogger.d(TAG, Extension.decode(""), DeregisterIn.decode(""));
                return null;
            }

            callMethod = sdkObj.getClass().getMethod(Extension.decode(""), String.class, String.class);
            if (callMethod == null) {
                OnePassLogger.w(TAG, DeregisterIn.decode(""), Extension.decode(""));
                OnePassLogger.d(TAG, DeregisterIn.decode(""), Extension.decode(""));
                return null;
            }

            ret = callMethod.invoke(sdkObj, registrationID, fcpStatus);
            OnePassLogger.d(TAG, DeregisterIn.decode(""), Extension.decode(""));
            return (String) ret;

        } catch (Exception e) {
            OnePassLogger.e(TAG, DeregisterIn.decode(""), Extension.decode("") + e.getMessage());
            OnePassLogger.d(TAG, DeregisterIn.decode(""), Extension.decode(""));
            return (String) ret;
        }
    }
    /**
     * Returns the ID that getIdentifier finds in the app's own package, which is 0 when no such
     * resource exists.
     */
    public static int getResourceID(String type, String name, Context context){
        Resources res = context.getResources();

        return res.getIdentifier(name, type, context.getPackageName());
    }

    /**
     * True when Build.BRAND or Build.MANUFACTURER equals its own decoded value, ignoring case; a
     * null in either field returns false.
     */
    public static boolean isSamsungDevice() {
        OnePassLogger.d(TAG, Extension.decode(""), DeregisterIn.decode(""));
        String strBrand = Build.BRAND;
        String strManufacturer = Build.MANUFACTURER;
        OnePassLogger.i(TAG, Extension.decode(""), DeregisterIn.decode("") + strBrand);
        OnePassLogger.i(TAG, Extension.decode(""), DeregisterIn.decode("") + strManufacturer);

        OnePassLogger.d(TAG, Extension.decode(""), DeregisterIn.decode(""));
        if (strBrand == null || strManufacturer == null) return false;
        return strBrand.compareToIgnoreCase(Extension.decode("")) == 0 ||
                strManufacturer.compareToIgnoreCase(DeregisterIn.decode("")) == 0 ? true : false;
    }

    /**
     * Checks whether a class can be loaded by its decoded name; the result is cached in
     * samsungLoaded only when loading succeeds.
     */
    public static boolean isLoadedSamsungPass() {
        OnePassLogger.d(TAG, DeregisterIn.decode(""), Extension.decode(""));
        if (samsungLoaded) {
            OnePassLogger.i(TAG, DeregisterIn.decode(""), Extension.decode(""));
            OnePassLogger.d(TAG, DeregisterIn.decode(""), Extension.decode(""));
            return true;
        } else {
            try {
                String className = DeregisterIn.decode("");
                // The loaded class is never used; a successful load is all the check needs, and
                // any exception means the class is absent.
                Class.forName(className);
                OnePassLogger.i(TAG, Extension.decode(""), DeregisterIn.decode(""));
                samsungLoaded = true;
                OnePassLogger.d(TAG, Extension.decode(""), DeregisterIn.decode(""));
                return true;
            } catch (Exception e) {
                OnePassLogger.e(TAG, Extension.decode(""), DeregisterIn.decode("") + e.getMessage());
                OnePassLogger.d(TAG, Extension.decode(""), DeregisterIn.decode(""));
                return false;
            }
        }
    }

    /**
     * commit writes synchronously, so a readPref made right after this returns sees the new value.
     */
    private static void savePref(String key, String value, Context context) {
        OnePassLogger.d(TAG, Extension.decode(""), DeregisterIn.decode(""));
        OnePassLogger.i(TAG, Extension.decode(""), DeregisterIn.decode("") + key);
        OnePassLogger.i(TAG, Extension.decode(""), DeregisterIn.decode("") + value);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(key, value);
        editor.commit();

        OnePassLogger.d(TAG, Extension.decode(""), DeregisterIn.decode(""));
    }

    /**
     * Returns an empty string, not null, when the key is absent, which is why callers check
     * isEmpty.
     */
    private static String readPref(String key, Context context) {
        OnePassLogger.d(TAG, Extension.decode(""), DeregisterIn.decode(""));

        OnePassLogger.i(TAG, Extension.decode(""), DeregisterIn.decode("") + key);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String ret = "";

        if (prefs.contains(key))
            ret = prefs.getString(key, "");

        OnePassLogger.i(TAG, Extension.decode(""), DeregisterIn.decode("") + ret);
        OnePassLogger.d(TAG, Extension.decode(""), DeregisterIn.decode(""));

        return ret;
    }

    /**
     * Exact, case-sensitive match against ASMConst.aaidsPrivAuthnr; a null aaid matches no entry
     * and returns false.
     */
    public static boolean isPrivateCertAuthnr(String aaid){
        String[] aaidsPrivAuthnr = ASMConst.aaidsPrivAuthnr;
        for(String priv_aaid : aaidsPrivAuthnr){
            if(priv_aaid.equals(aaid)) return true;
        }

        return false;
    }
}
