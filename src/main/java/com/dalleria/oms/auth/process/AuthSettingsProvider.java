/*
 * Answers an open-settings request with an encoded OpenSettingsCmdResp. openSettings only checks
 * that the request parses as an OpenSettingsCmd and discards the parsed result. On success it
 * replies with value 6. A parse or encoding failure is answered through requestSettingBlock with
 * value 1 instead. Each path brackets its work with debug log lines.
 */
package com.dalleria.oms.auth.process;

import android.content.Context;

import com.priretec.fido.error.TlvException;
import com.priretec.fido.core.util.Hex;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.asm.utility.LogTextCodec;
import com.dalleria.oms.auth.command.OpenSettingsCmd;
import com.dalleria.oms.auth.command.OpenSettingsCmdResp;
import com.dalleria.oms.auth.utility.crypto.BigIntMath;

public class AuthSettingsProvider {
    private static final String TAG = "Auth_OpenSettings";

    /**
     * Encodes a response that carries the given value. If toBytes throws, the error is logged and
     * null is returned, so callers can receive null.
     */
    private static byte[] requestSettingBlock(short setting) {
        OnePassLogger.d(TAG, BigIntMath.decode(""), LogTextCodec.decode(""));
        OnePassLogger.i(TAG, BigIntMath.decode(""), LogTextCodec.decode("")+setting);
        OpenSettingsCmdResp settingsBlock = new OpenSettingsCmdResp();
        settingsBlock.setValue(setting);
        byte[] resp = null;
        try {
            resp = settingsBlock.toBytes();
        } catch (TlvException e) {
            OnePassLogger.e(TAG, BigIntMath.decode(""), LogTextCodec.decode("")+e.getMessage());
        }
        OnePassLogger.d(TAG, BigIntMath.decode(""), LogTextCodec.decode(""));
        return resp;
    }

    public byte[] openSettings(Context context, byte[] settingsRequest) {
        OnePassLogger.d(TAG, BigIntMath.decode(""), LogTextCodec.decode(""));
        OnePassLogger.i(TAG, BigIntMath.decode(""), LogTextCodec.decode("")+Hex.toHex(settingsRequest));
        byte[] resp = null;
        try {
            // Only whether parsing throws matters here: a malformed request ends the call early
            // with the value 1 reply.
            OpenSettingsCmd.parse(settingsRequest);
        } catch (TlvException e) {
            resp = requestSettingBlock((short) 1);
            OnePassLogger.e(TAG, BigIntMath.decode(""), LogTextCodec.decode("")+Hex.toHex(resp));
            OnePassLogger.d(TAG, BigIntMath.decode(""), LogTextCodec.decode(""));
            return resp;
        }
        OpenSettingsCmdResp openData = new OpenSettingsCmdResp();
        openData.setValue((short) 6);
        try {
            resp = openData.toBytes();
        } catch (TlvException e) {
            // This fallback encodes the same response type as the step that just failed, so it can
            // also yield null.
            resp = requestSettingBlock((short) 1);
            OnePassLogger.e(TAG, BigIntMath.decode(""), LogTextCodec.decode("")+Hex.toHex(resp));
            OnePassLogger.d(TAG, BigIntMath.decode(""), LogTextCodec.decode(""));
            return resp;
        }
        OnePassLogger.i(TAG, BigIntMath.decode(""), LogTextCodec.decode("")+Hex.toHex(resp));
        OnePassLogger.d(TAG, BigIntMath.decode(""), LogTextCodec.decode(""));
        return resp;
    }

}
