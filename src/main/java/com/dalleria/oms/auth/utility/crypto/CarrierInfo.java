/*
 * Keeps static, process-wide state about the SIM line: a phone number and a one-byte carrier code.
 * loadSimInfo fills both from the Android TelephonyManager, while setPhoneNumber reads only the
 * operator name from the device and stores the caller's number. The getters return whatever the
 * last of those calls stored, which is null and zero before any call. Every string the code
 * compares against or logs comes from a decoder call.
 */
package com.dalleria.oms.auth.utility.crypto;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.priretec.fido.core.tlv.TlvParser;
import com.dalleria.oms.asm.utility.LogTextCodec;

public class CarrierInfo {
    private static String phoneNumber;
    public static byte carrierCode;
    private static CarrierInfo instance;

    public static final int TYPE_ZERO = 0;
    public static final int TYPE_ONE = 1;

    public static int getStatusOk() {
        return 0;
    }

    public CarrierInfo() {
    }

    public static CarrierInfo getInstance() {
        if (instance == null) {
            instance = new CarrierInfo();
        }
        return instance;
    }

    public static void loadSimInfo(Context context) {
        String sphoneNum = "";
        String carrierName = "";

        // The system-service name is decoded at run time, and the cast assumes it names the
        // telephony service.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(TlvParser.unscramble(""));

        sphoneNum = telephonyManager.getLine1Number();

        // A null number and two decoded placeholder values all become the empty string, so
        // getPhoneNumber never returns null after this method has run.
        if (sphoneNum == null) {
            sphoneNum = "";
        } else if (sphoneNum.equals(LogTextCodec.decode(""))) {
            sphoneNum = "";
        } else if (sphoneNum.equals(TlvParser.unscramble(""))) {
            sphoneNum = "";
        }

        // String.replace removes every occurrence of the second decoded string, not only the
        // leading prefix that was tested.
        if (sphoneNum.startsWith(LogTextCodec.decode(""))) {
            sphoneNum = sphoneNum.replace(TlvParser.unscramble(""), "");
        }
        phoneNumber = sphoneNum;

        // Checks run in order and the first substring match wins; a name that matches nothing gets
        // 0x4c.
        carrierName = telephonyManager.getNetworkOperatorName();
        if (carrierName.indexOf(LogTextCodec.decode("")) != -1) {
            carrierCode = 0x53;
        } else if (carrierName.indexOf(TlvParser.unscramble("")) != -1) {
            carrierCode = 0x4B;
        } else if (carrierName.indexOf(LogTextCodec.decode("")) != -1) {
            carrierCode = 0x4c;
        } else if (carrierName.indexOf(TlvParser.unscramble("")) != -1) {
            carrierCode = 0x4B;
        } else if (carrierName.indexOf(LogTextCodec.decode("")) != -1) {
            carrierCode = 0x4c;
        } else {
            carrierCode = 0x4c;
        }

        Logger.log(TlvParser.unscramble("") + carrierCode + LogTextCodec.decode("") + sphoneNum + TlvParser.unscramble("") +
            telephonyManager.getNetworkOperator() + LogTextCodec.decode("") + telephonyManager.getNetworkOperatorName() + TlvParser.unscramble(""));
    }

    public static byte getCarrierCode() {
        return carrierCode;
    }

    /**
     * Uses the same order of checks as loadSimInfo, but each branch uses the other decoder, so the
     * matched keywords can differ. The number is stored exactly as passed, including null.
     */
    public static void setPhoneNumber(String phonenum,Context context) {
        String carrierName = "";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(LogTextCodec.decode(""));
        carrierName = telephonyManager.getNetworkOperatorName();

        if (carrierName.indexOf(TlvParser.unscramble("")) != -1) {
            carrierCode = 0x53;
        } else if (carrierName.indexOf(LogTextCodec.decode("")) != -1) {
            carrierCode = 0x4B;
        } else if (carrierName.indexOf(TlvParser.unscramble("")) != -1) {
            carrierCode = 0x4c;
        } else if (carrierName.indexOf(LogTextCodec.decode("")) != -1) {
            carrierCode = 0x4B;
        } else if (carrierName.indexOf(TlvParser.unscramble("")) != -1) {
            carrierCode = 0x4c;
        } else {
            carrierCode = 0x4c;
        }

        phoneNumber = phonenum;
        Logger.log(LogTextCodec.decode("") + carrierCode +
            TlvParser.unscramble("") + phoneNumber + LogTextCodec.decode(""));
    }

    public static String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Returns a fixed 0x4b whatever loadSimInfo or setPhoneNumber stored.
     */
    public static byte getDefaultCarrierCode() {
        return (byte) 0x4b;
    }
}
