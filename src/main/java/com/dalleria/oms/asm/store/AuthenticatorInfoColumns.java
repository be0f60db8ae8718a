/*
 * Names the columns of the authenticator info table and reads single typed values from an Android
 * Cursor positioned on one row. Each reader looks up the column index by name on every call, then
 * reads it as a String, short or int. Flag columns stored as integers become booleans only when
 * the stored value is exactly 1. The class also carries its own two-key XOR decoder and getters
 * that return names decoded at call time.
 */
package com.dalleria.oms.asm.store;

import android.database.Cursor;

import com.priretec.fido.crypto.AuthenticatorInfoNames;

public class AuthenticatorInfoColumns  {

    public static final String AUTHENTICATOR_INDEX = "authenticatorindex";
    public static final String ASSERTION_SCHEME = "assertionscheme";
    public static final String AUTHENTICATION_ALG = "authenticationalg";
    public static final String ATTESTATION_TYPES = "attestationtypes";
    public static final String USER_VERIFICATION = "userverification";
    public static final String KEY_PROTECTION = "keyprotection";
    public static final String MATCHER_PROTECTION = "matcherprotection";
    public static final String ATTACHMENT_HINT = "attachmenthint";
    public static final String TC_DISPLAY = "tcdisplay";
    /**
     * Empty column name, read only by getEmptyColumn.
     */
    public static final String BLANK = "";

    public static final String AUTHENTICATOR_INFO_TBL = "authenticatorinfotbl";
    public static final String ASM_VERSIONS = "asmversions";
    public static final String TITLE = "title";
    public static final String TC_CONTENT_TYPE = "tccontenttype";
    public static final String AUTHENTICATOR_TYPE = "authenticatortype";
    public static final String USER_ENROLLED = "isuserenrolled";
    public static final String AAID = "aaid";
    public static final String SUPPORTED_EXTENSION_IDS = "supportedextensionids";
    public static final String ICON = "icon";
    public static final String DESCRIPTION = "description";
    public static final String HAS_SETTINGS = "hassettings";
    public static final String ROAMING_AUTHENTICATOR = "isroamingauthenticator";

    public static final String SECOND_FACTOR_ONLY = "issecondfactoronly";

    public static String getTitle(Cursor cursor) {
        // getColumnIndex returns -1 when the cursor lacks the named column, so a cursor from a
        // query that did not select TITLE is read at index -1 here.
        return cursor.getString(cursor.getColumnIndex(TITLE));
    }

    // reverses the alternating two-key XOR applied to embedded strings
    public static String decode(String s) {
        char[] a = s.toCharArray();

        // Same backward pairwise walk as AsmLogStrings.decode, but with 0x3a for the later char of
        // each pair and 0x1e for the earlier one; for odd lengths index 0 gets only 0x3a.
        for(int i = s.length()-1; i >= 0; i--) {
            a[i] = (char)(a[i] ^ 0x3a);

            if(i - 1 >= 0) {
                a[i-1] = (char)(a[i-1] ^ 0x1e);
                i--;
            }
            else {
                break;
            }
        }

        return new String(a);
    }

    public static String getTcContentType(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(TC_CONTENT_TYPE));
    }

    public static short getAuthenticationAlg(Cursor cursor) {

        return cursor.getShort(cursor.getColumnIndex(AUTHENTICATION_ALG));
    }

    public static String getDescription(Cursor cursor) {

        return cursor.getString(cursor.getColumnIndex(DESCRIPTION));
    }

    public static String getAaid(Cursor cursor) {
        cursor.getBlob(cursor.getColumnIndex(AAID));
        return cursor.getString(cursor.getColumnIndex(AAID));
    }

    public static String getAssertionScheme(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(ASSERTION_SCHEME));
    }

    public static String getIcon(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(ICON));
    }

    public static String getAsmVersions(Cursor cursor)
    {
        return cursor.getString(cursor.getColumnIndex(ASM_VERSIONS));
    }



    public static short getAttachmentHint(Cursor cursor) {
        return cursor.getShort(cursor.getColumnIndex(ATTACHMENT_HINT));
    }

    public static boolean hasSettings(Cursor cursor) {
        // Only exactly 1 means true: a stored 0, 2 or -1 all yield false.
        int hasSettings = cursor.getInt(cursor.getColumnIndex(HAS_SETTINGS));
        if (hasSettings == 1)
            return true;
        else
            return false;
    }


    public static String getAttestationTypes(Cursor cursor) {

        return cursor.getString(cursor.getColumnIndex(ATTESTATION_TYPES));
    }


    public static String getAuthenticatorType(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(AUTHENTICATOR_TYPE));
    }

    public static short getKeyProtection(Cursor cursor) {
        return cursor.getShort(cursor.getColumnIndex(KEY_PROTECTION));
    }

    public static short getMatcherProtection(Cursor cursor) {
        return cursor.getShort(cursor.getColumnIndex(MATCHER_PROTECTION));
    }


    /**
     * @return String	The value read from the obfuscated string when the function was called
     */
    public static String getTableName() {
        // Built at call time through this class's decoder rather than from the
        // AUTHENTICATOR_INFO_TBL constant.
        return decode("");
    }

    public static short getTcDisplay(Cursor cursor) {
        return cursor.getShort(cursor.getColumnIndex(TC_DISPLAY));
    }

    public static short getAuthenticatorIndex(Cursor cursor) {
        int index = cursor.getColumnIndex(AUTHENTICATOR_INDEX);
        return cursor.getShort(index);
    }

    public static boolean isSecondFactorOnly(Cursor cursor) {
        // Same exactly-1 rule as hasSettings.
        int isSecondFactorOnly = cursor.getInt(cursor.getColumnIndex(SECOND_FACTOR_ONLY));
        if (isSecondFactorOnly == 1)
            return true;
        else
            return false;
    }

    public static boolean isRoamingAuthenticator(Cursor cursor) {

        int isRoamingAuthenticator = cursor.getInt(cursor.getColumnIndex(ROAMING_AUTHENTICATOR));
        if (isRoamingAuthenticator == 1) {
            return true;
        } else
            return false;

    }

    public static String getEmptyColumn(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(BLANK));
    }

    /**
     * @return String	The value read from the obfuscated string when the function was called
     */
    public static String getInfoNames() {
        // Delegates to AuthenticatorInfoNames.decode, so the text comes from that class's decoder,
        // not this one.
        return AuthenticatorInfoNames.decode("");
    }

    public static boolean isUserEnrolled(Cursor cursor) {
        int isUserEnrolled = cursor.getInt(cursor.getColumnIndex(USER_ENROLLED));
        if (isUserEnrolled == 1) {
            return true;
        } else
            return false;
    }

    /**
     * Read as a full int, unlike the protection, hint and display columns, which are narrowed to
     * short; this matches the int userVerification field in AuthenticatorRecord.
     */
    public static int getUserVerification(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(USER_VERIFICATION));
    }

    public static String getSupportedExtensionIds(Cursor cursor)
    {
        return cursor.getString(cursor.getColumnIndex(SUPPORTED_EXTENSION_IDS));
    }

}
