/*
 * Maps numeric status codes to message text: getStatusMessage picks a stored literal for each code
 * and passes it to this class's decodeText or to AuthPubKey.decodeText. decode is a public alias
 * for the local decoder. The codes are plain int constants, so callers compare them directly with
 * the values they receive.
 */
package com.priretec.fido.uaf.application;

import com.priretec.fido.uaf.processor.AuthPubKey;

public class StatusCode {

    public final static int OK = 0x0000;
    public final static int SUCCESS = 0x04B0;

    /**
     * Each error constant's hex value equals the decimal number in its name: 0x04B2 is 1202,
     * 0x0578 is 1400 and 0x05DC is 1500. SUCCESS, 0x04B0, is 1200.
     */
    public final static int E1202 = 0x04B2;
    public final static int E1400 = 0x0578;
    public final static int E1401 = 0x0579;
    public final static int E1403 = 0x057B;
    public final static int E1404 = 0x057C;
    public final static int E1408 = 0x0580;
    public final static int E1480 = 0x05C8;
    public final static int E1481 = 0x05C9;
    public final static int E1490 = 0x05D2;
    public final static int E1491 = 0x05D3;
    public final static int E1492 = 0x05D4;
    public final static int E1493 = 0x05D5;
    public final static int E1494 = 0x05D6;
    public final static int E1495 = 0x05D7;
    public final static int E1496 = 0x05D8;
    public final static int E1497 = 0x05D9;
    public final static int E1498 = 0x05DA;
    public final static int E1500 = 0x05DC;


    public static String decodeText(String encodedText){

        // Characters are XOR-ed alternately with 0x52 and 0x27, starting from the end
        int length = encodedText.length();

        char[] array = new char[length];

        // The index starts at the last character and steps back by 2, so the XOR pairing is
        // counted from the end. For length 3, index 2 gets 0x52, index 1 gets 0x27 and index 0
        // gets 0x52; pre_i is then -1 and the loop breaks. A null argument throws at length().
        for (int i = length - 1; i >= 0; i-=2){
            char currentChar = encodedText.charAt(i);
            int pre_i = i - 1;
            array[i] = (char) (currentChar ^ 0x52);

            // This is reached only for odd lengths, where index 0 was just handled on the 0x52
            // side and no earlier character remains.
            if (pre_i < 0)
                break;

            char pre_char = encodedText.charAt(pre_i);
            array[pre_i] = (char) (pre_char ^ 0x27);
        }

        return new String(array);
    }

    public static String getStatusMessage(int statusCode){
        // Which decoder a case calls alternates down the list, so each literal must be encoded for
        // the decoder its own case uses. OK, E1481 and any unlisted value have no case and go to
        // default.
        switch (statusCode){
            case SUCCESS:
                return AuthPubKey.decodeText("");
            case E1202:
                return decodeText("");
            case E1400:
                return AuthPubKey.decodeText("");
            case E1401:
                return decodeText("");
            case E1403:
                return AuthPubKey.decodeText("");
            case E1404:
                return decodeText("");
            case E1408:
                return AuthPubKey.decodeText("");
            case E1480:
                return decodeText("");
            case E1490:
                return AuthPubKey.decodeText("");
            case E1491:
                return decodeText("");
            case E1492:
                return AuthPubKey.decodeText("");
            case E1493:
                return decodeText("");
            case E1494:
                return AuthPubKey.decodeText("");
            case E1495:
                return decodeText("");
            case E1496:
                return AuthPubKey.decodeText("");
            case E1497:
                return decodeText("");
            case E1498:
                return AuthPubKey.decodeText("");
            case E1500:
                return decodeText("");
            default:
                return AuthPubKey.decodeText("");

        }
    }

    public static String decode(String s) {
        return decodeText(s);
    }
}
