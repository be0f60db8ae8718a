/*
 * Orders JSON objects by the string value stored under one fixed key, using plain lexicographic
 * String order.
 */
package com.dalleria.touchen.onepass.sdk.common;

import com.priretec.fido.uaf.metadata.MetadataStatement;
import com.priretec.fido.uaf.processor.RegReq;
import com.dalleria.common.logger.OnePassLogger;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

class JsonKeyComparator implements Comparator<JSONObject> {
    final String key;

    JsonKeyComparator(String key) {
        this.key = key;
    }

    @Override
    public int compare(JSONObject lhs, JSONObject rhs) {
        String lhsValue;
        String rhsValue;
        try {
            lhsValue = lhs.getString(this.key);
            rhsValue = rhs.getString(this.key);
        } catch (JSONException ex) {
            OnePassLogger.e("RaonUtil", MetadataStatement.unscramble(""), RegReq.unscramble("") + ex.getMessage());
            OnePassLogger.d("RaonUtil", MetadataStatement.unscramble(""), RegReq.unscramble(""));
            // If either object lacks the key, the comparison logs the error and returns -1,
            // treating lhs as the smaller one.
            return -1;
        }
        OnePassLogger.d("RaonUtil", MetadataStatement.unscramble(""), RegReq.unscramble(""));
        return lhsValue.compareTo(rhsValue);
    }
}
